#!/bin/bash
# Build step run by the pom (generate-sources): puts the unpacked AARs' classes on the class path,
# makes R and resources.ap_ with Debian's aapt, and builds the app's native library with gcc.
set -e
out=$1 framework=$2 jdk=$3
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/native"
res_dirs=() packages=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}/
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  case "$dir" in */support-compat/) continue ;; esac  # old support library: classes only
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name="x"/> in values files
    grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" src/main/cpp/native-lib.c -o "$out/native/libnative-lib.so"
