package com.multiplatform.model;

import java.io.File;

// one image slot of an upload: its file, its index and whether it is sent or deleted
public class ProfileImageObject {
    public String image_path = "";
    public File image_file;
    public String index = "";
    public boolean is_file = false;
    public String delete_flag = "0";
}
