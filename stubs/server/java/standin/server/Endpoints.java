// Stand-in for the app's server: the answer to each /api endpoint, read from and stored in the server's tables.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Answers each API endpoint by name: answer dispatches to a handler that reads, adds, edits or
 * removes rows in the JSON arrays server.table returns. Login succeeds only after send_code, which
 * keeps the last code for each mobile in codes. Request fields go through s and num, so a missing
 * key reads as empty and a bad number as 0. List filters with no values, and records with a blank
 * match key, accept everything. Records in answers are deep copies filled out with owner, city and
 * region, paged ten at a time from an offset where paged, and every answer carries result true or
 * false.
 */
class Endpoints {
    // list pages; the app stops paging at the first empty page
    static final int page_size = 10;
    static final String[] product_keys = {"title", "content", "city_id", "size", "brand", "pattern_type", "pattern_name", "country",
            "type_of_use", "suitable_for", "price", "number_of_product", "year", "speed_limit", "weight_limit", "wear_factor", "friction",
            "temperature_factor", "sevenday_warranty", "fast_shipping", "free_shipping", "original_warranty"};
    static final String[] insurance_keys = {"full_name", "mobile", "brand", "pattern_name", "size", "date_tire", "number_of_tire",
            "price", "car_number", "heist_insurance"};
    private final StandInServer server;
    private final Random random = new Random();
    private long ladder_count = 0;
    // the last code sent to each mobile, which login asks for
    private final Map<String, String> codes = new HashMap<>();

    Endpoints(StandInServer server) {
        this.server = server;
    }

    //====================================================================================================================================
    JsonObject answer(String endpoint, JsonObject p, Map<String, String> urls) {
        switch (endpoint) {
            case "splash": return splash(p);
            case "send_code": return send_code(p);
            case "login": return login(p);
            case "register": return register(p);
            case "update_profile": return update_profile(p, urls);
            case "update_token": return update_token(p);
            case "get_about": return about();
            case "get_city": return item_answer("list", all(rows("cities", r -> true), this::copy));
            case "get_region": return get_region(p);
            case "get_brand": return get_brand(p);
            case "home_page": return home_page(p);
            case "add_story": return add_story(p, urls);
            case "delete_story": return delete_story(p);
            case "get_notifications": return get_notifications(p);
            case "get_products_list": return get_products_list(p);
            case "get_my_products_list": return get_my_products_list(p);
            case "get_product_info": return get_product_info(p);
            case "get_system_products": return get_system_products(p);
            case "add_product": return add_product(p, urls);
            case "edit_product": return edit_product(p, urls);
            case "delete_product": return delete_product(p);
            case "set_ladder": return set_ladder(p);
            case "add_report": return add_report(p);
            case "get_wholesalers_list": return get_stores_list(p, "2");
            case "get_retailers_list": return get_stores_list(p, "1");
            case "get_wholesaler_info":
            case "get_retailer_info": return get_store_info(p);
            case "add_order": return add_order(p);
            case "get_orders_list": return get_orders_list(p);
            case "add_insurance": return add_insurance(p, urls);
            case "get_insurance_list": return get_insurance_list(p);
            case "get_insurance_info": return get_insurance_info(p);
            case "get_advertise2": return get_advertise(p);
            case "set_view2": return count_ad(p, "view_count");
            case "set_click2": return count_ad(p, "click_count");
            default: return fail("unknown endpoint " + endpoint);
        }
    }

    //====================================================================================================================================
    private JsonObject splash(JsonObject p) {
        JsonObject answer = ok();
        for (Map.Entry<String, JsonElement> entry : first("settings").entrySet()) answer.add(entry.getKey(), entry.getValue().deepCopy());
        if (answer.has("special_sizes") && answer.get("special_sizes").isJsonArray()) {
            answer.addProperty("special_sizes", answer.get("special_sizes").toString());
        }
        JsonObject user = find("users", s(p, "user_id"));
        if (user != null) {
            if (!s(p, "token").isEmpty()) user.addProperty("token", s(p, "token"));
            answer.add("user", user_out(user));
        }
        return answer;
    }

    private JsonObject send_code(JsonObject p) {
        String mobile = s(p, "mobile");
        if (mobile.isEmpty()) return fail("mobile is required");
        String code = "" + (10000 + random.nextInt(90000));
        System.out.println("SMS code for " + mobile + ": " + code);
        codes.put(mobile, code);
        JsonObject answer = ok();
        answer.addProperty("code", code);
        return answer;
    }

    private JsonObject login(JsonObject p) {
        if (!s(p, "code").equals(codes.get(s(p, "mobile")))) return fail("wrong code for this mobile");
        JsonObject user = s(p, "mobile").isEmpty() ? null : find_by("users", "mobile", s(p, "mobile"));
        if (user == null) return fail("no user with this mobile");
        return item_answer("user", user_out(user));
    }

    private JsonObject register(JsonObject p) {
        String mobile = s(p, "mobile");
        if (mobile.isEmpty() || s(p, "full_name").isEmpty()) return fail("mobile and full_name are required");
        if (find_by("users", "mobile", mobile) != null) return fail("this mobile is already registered");
        if (find("cities", s(p, "city_id")) == null) return fail("unknown city");
        boolean partner = s(p, "type").equals("1");
        JsonObject user = new JsonObject();
        user.addProperty("id", next_id("users"));
        for (String key : new String[]{"name", "email", "image", "birthday", "address", "tel", "store_id"}) user.addProperty(key, "");
        user.addProperty("mobile", mobile);
        user.addProperty("full_name", s(p, "full_name"));
        user.addProperty("is_verified", "0");
        user.addProperty("state", "1");
        user.addProperty("token", s(p, "token"));
        user.addProperty("city_id", s(p, "city_id"));
        user.addProperty("type", partner ? "1" : "2");
        user.addProperty("level", partner ? "1" : "");
        user.addProperty("story_flag", "0");
        user.addProperty("referral_code", s(p, "referral_code"));
        user.addProperty("created_at", now());
        user.addProperty("updated_at", now());
        user.add("city", city_out(s(p, "city_id")));
        if (partner) user.addProperty("store_id", new_store(user));
        server.table("users").add(user);
        return item_answer("user", user_out(user));
    }

    private String new_store(JsonObject user) {
        JsonObject store = new JsonObject();
        String id = next_id("stores");
        store.addProperty("id", id);
        store.addProperty("user_id", s(user, "id"));
        store.addProperty("city_id", s(user, "city_id"));
        store.addProperty("state", "1");
        store.addProperty("title", s(user, "full_name"));
        store.addProperty("phone", s(user, "mobile"));
        for (String key : new String[]{"content", "image_1", "image_2", "image_3", "address", "working_hours", "region_id", "latitude", "longitude"}) {
            store.addProperty(key, "");
        }
        for (String key : new String[]{"type_work", "brand_work", "brand_partner"}) store.addProperty(key, "[]");
        for (String key : new String[]{"business_license", "service_replace", "service_balance", "insurance", "ring"}) store.addProperty(key, "0");
        store.addProperty("online_sale", "1");
        store.addProperty("created_at", now());
        server.table("stores").add(store);
        return id;
    }

    private JsonObject update_profile(JsonObject p, Map<String, String> urls) {
        JsonObject user = find("users", s(p, "user_id"));
        if (user == null) return fail("user not found");
        for (String key : new String[]{"full_name", "address", "tel"}) if (p.has(key)) user.addProperty(key, s(p, key));
        if (find("cities", s(p, "city_id")) != null) {
            user.addProperty("city_id", s(p, "city_id"));
            user.add("city", city_out(s(p, "city_id")));
        }
        if (urls.containsKey("image")) user.addProperty("image", urls.get("image"));
        else if (s(p, "delete_image").equals("1")) user.addProperty("image", "");
        user.addProperty("updated_at", now());
        return item_answer("user", user_out(user));
    }

    private JsonObject update_token(JsonObject p) {
        JsonObject user = find("users", s(p, "user_id"));
        if (user == null) return fail("user not found");
        user.addProperty("token", s(p, "token"));
        return ok();
    }

    private JsonObject about() {
        JsonObject answer = ok();
        answer.addProperty("text", s(first("about"), "text"));
        answer.addProperty("video_link", s(first("about"), "video_link"));
        return answer;
    }

    private JsonObject get_region(JsonObject p) {
        JsonObject city = find("cities", s(p, "city_id"));
        if (city == null) return fail("unknown city");
        JsonArray list = new JsonArray();
        if (city.has("regions")) {
            for (JsonElement region : city.getAsJsonArray("regions")) list.add(region_copy(region.getAsJsonObject()));
        }
        return item_answer("list", list);
    }

    //====================================================================================================================================
    // the brands from the offset on; without one, all of them
    private JsonObject get_brand(JsonObject p) {
        return item_answer("list", all(from_offset(rows("brands", r -> true), s(p, "offset")), this::copy));
    }

    private JsonObject home_page(JsonObject p) {
        List<String> cities = ids(s(p, "city_id"));
        JsonObject list = new JsonObject();
        List<JsonObject> stories = rows("stories", r -> is_public(s(r, "user_id")) && in(cities, s(find("users", s(r, "user_id")), "city_id")));
        stories.sort(by_id_desc());
        list.add("story", all(stories, this::story_out));
        List<JsonObject> stores = rows("stores", r -> is_public_store(r) && in(cities, s(r, "city_id")));
        stores.sort(by_id_desc());
        list.add("retailer", page(rows_of(stores, r -> store_level(r).equals("1")), "0", this::store_out));
        list.add("wholesaler", page(rows_of(stores, r -> store_level(r).equals("2")), "0", this::store_out));
        list.add("ring_saler", page(rows_of(stores, r -> is_true(s(r, "ring"))), "0", this::store_out));
        List<JsonObject> products = rows("products", r -> is_public_product(r) && in(cities, s(r, "city_id")));
        products.sort(by_ladder());
        list.add("product", page(products, "0", this::product_out));
        // the brands the stores and products of these cities carry
        List<String> carried = new ArrayList<>();
        for (JsonObject store : stores) {
            carried.addAll(ids(s(store, "brand_work")));
            carried.addAll(ids(s(store, "brand_partner")));
        }
        for (JsonObject product : products) carried.add(s(product, "brand"));
        list.add("brand", all(rows("brands", r -> carried.contains(s(r, "id"))), this::copy));
        return item_answer("list", list);
    }

    private JsonObject add_story(JsonObject p, Map<String, String> urls) {
        JsonObject user = find("users", s(p, "user_id"));
        if (user == null || !s(user, "story_flag").equals("1")) return fail("this user may not add stories");
        if (!urls.containsKey("image_1")) return fail("image_1 is required");
        JsonObject story = new JsonObject();
        story.addProperty("id", next_id("stories"));
        story.addProperty("user_id", s(user, "id"));
        story.addProperty("state", "1");
        story.addProperty("title", s(p, "title"));
        story.addProperty("content", "");
        story.addProperty("image_1", urls.get("image_1"));
        story.addProperty("special_flag", "0");
        story.addProperty("created_at", now());
        server.table("stories").add(story);
        return item_answer("story", story_out(story));
    }

    private JsonObject delete_story(JsonObject p) {
        JsonObject story = find("stories", s(p, "story_id"));
        if (story == null) return fail("story not found");
        server.table("stories").remove(story);
        return ok();
    }

    private JsonObject get_notifications(JsonObject p) {
        JsonObject user = find("users", s(p, "user_id"));
        List<JsonObject> found = rows("notifications", r -> matches(r, "tester_id", s(p, "user_id"))
                && matches(r, "city_id", s(user, "city_id")) && matches(r, "level", s(user, "level")));
        found.sort(by_id_desc());
        return item_answer("list", all(found, this::copy));
    }

    //====================================================================================================================================
    private JsonObject get_products_list(JsonObject p) {
        List<String> cities = ids(s(p, "city_id"));
        List<String> brands = ids(s(p, "brand"));
        List<String> uses = ids(s(p, "type_of_use"));
        List<String> suits = ids(s(p, "suitable_for"));
        String size = s(p, "size").trim();
        String min = s(p, "price_min");
        String max = s(p, "price_max");
        List<JsonObject> found = rows("products", r -> is_public_product(r) && in(cities, s(r, "city_id")) && in(brands, s(r, "brand"))
                && in(uses, s(r, "type_of_use")) && (suits.isEmpty() || !Collections.disjoint(suits, ids(s(r, "suitable_for"))))
                && (size.isEmpty() || size.equals(s(r, "size")))
                && (min.isEmpty() || num(s(r, "price")) >= num(min)) && (max.isEmpty() || num(s(r, "price")) <= num(max)));
        Comparator<JsonObject> order = by_ladder();
        if (s(p, "lowest_price").equals("1")) order = Comparator.comparingLong(r -> num(s(r, "price")));
        else if (s(p, "highest_price").equals("1")) order = Comparator.comparingLong((JsonObject r) -> num(s(r, "price"))).reversed();
        found.sort(order);
        return item_answer("list", page(found, s(p, "offset"), this::product_out));
    }

    private JsonObject get_my_products_list(JsonObject p) {
        List<JsonObject> found = rows("products", r -> s(r, "user_id").equals(s(p, "user_id")));
        found.sort(by_ladder());
        return item_answer("list", page(found, s(p, "offset"), this::product_out));
    }

    private JsonObject get_product_info(JsonObject p) {
        JsonObject product = find("products", s(p, "item_id"));
        if (product == null) return fail("product not found");
        JsonObject answer = item_answer("item", product_out(product));
        JsonObject store = find("stores", s(find("users", s(product, "user_id")), "store_id"));
        if (store != null) answer.add(store_level(store).equals("2") ? "wholesaler" : "retailer", store_out(store));
        answer.add("brands", all(rows("brands", r -> true), this::copy));
        return answer;
    }

    private JsonObject get_system_products(JsonObject p) {
        String size = s(p, "size").trim();
        List<String> brands = ids(s(p, "brand"));
        return item_answer("list", all(rows("system_products", r -> (size.isEmpty() || size.equals(s(r, "size"))) && in(brands, s(r, "brand"))), this::copy));
    }

    private JsonObject add_product(JsonObject p, Map<String, String> urls) {
        JsonObject user = find("users", s(p, "user_id"));
        if (user == null || !s(user, "type").equals("1")) return fail("only partners add products");
        JsonObject product = new JsonObject();
        product.addProperty("id", next_id("products"));
        product.addProperty("user_id", s(user, "id"));
        product.addProperty("state", "1");
        for (String key : product_keys) product.addProperty(key, s(p, key));
        if (s(product, "price").isEmpty()) product.addProperty("price", "0");
        for (int i = 1; i <= 4; i++) product.addProperty("image_" + i, urls.getOrDefault("image_" + i, ""));
        if (!urls.containsKey("image_1") && !s(p, "template_image_link").isEmpty()) product.addProperty("image_1", s(p, "template_image_link"));
        product.addProperty("show_on_site", "1");
        product.addProperty("always_show", "0");
        product.addProperty("online_sale", "1");
        product.addProperty("created_at", now());
        product.addProperty("updated_at", now());
        product.addProperty("ladder", "" + (++ladder_count));
        server.table("products").add(product);
        return item_answer("item", product_out(product));
    }

    private JsonObject edit_product(JsonObject p, Map<String, String> urls) {
        JsonObject product = find("products", s(p, "item_id"));
        if (product == null || !s(product, "user_id").equals(s(p, "user_id"))) return fail("product not found");
        for (String key : product_keys) if (p.has(key)) product.addProperty(key, s(p, key));
        for (int i = 1; i <= 4; i++) {
            if (urls.containsKey("image_" + i)) product.addProperty("image_" + i, urls.get("image_" + i));
            else if (s(p, "delete_image_" + i).equals("1")) product.addProperty("image_" + i, "");
        }
        product.addProperty("updated_at", now());
        return item_answer("item", product_out(product));
    }

    private JsonObject delete_product(JsonObject p) {
        JsonObject product = find("products", s(p, "item_id"));
        if (product == null || !s(product, "user_id").equals(s(p, "user_id"))) return fail("product not found");
        server.table("products").remove(product);
        return ok();
    }

    private JsonObject set_ladder(JsonObject p) {
        JsonObject product = find("products", s(p, "product_id"));
        if (product == null) return fail("product not found");
        product.addProperty("ladder", "" + (++ladder_count));
        return ok();
    }

    private JsonObject add_report(JsonObject p) {
        if (s(p, "content").trim().isEmpty()) return fail("content is required");
        JsonObject report = new JsonObject();
        report.addProperty("id", next_id("reports"));
        for (String key : new String[]{"user_id", "product_id", "content"}) report.addProperty(key, s(p, key));
        report.addProperty("created_at", now());
        server.table("reports").add(report);
        return ok();
    }

    //====================================================================================================================================
    // wholesalers send the city filter as city_id, retailers as city
    private JsonObject get_stores_list(JsonObject p, String level) {
        List<String> cities = ids(s(p, "city_id"));
        cities.addAll(ids(s(p, "city")));
        List<String> regions = ids(s(p, "filter_region"));
        List<String> brands = ids(s(p, "brand_work"));
        List<String> works = ids(s(p, "type_work"));
        String name = s(p, "search_name").trim().toLowerCase();
        List<JsonObject> found = rows("stores", r -> is_public_store(r) && store_level(r).equals(level) && in(cities, s(r, "city_id"))
                && in(regions, s(r, "region_id")) && s(r, "title").toLowerCase().contains(name)
                && (works.isEmpty() || !Collections.disjoint(works, ids(s(r, "type_work"))))
                && (brands.isEmpty() || !Collections.disjoint(brands, ids(s(r, "brand_work"))) || !Collections.disjoint(brands, ids(s(r, "brand_partner")))));
        found.sort(by_id_desc());
        double lat = dbl(s(p, "latitude"));
        double lng = dbl(s(p, "longitude"));
        if (lat != 0 || lng != 0) found.sort(Comparator.comparingDouble(r -> distance(r, lat, lng)));
        return item_answer("list", page(found, s(p, "offset"), this::store_out));
    }

    private JsonObject get_store_info(JsonObject p) {
        JsonObject store = find("stores", s(p, "item_id"));
        if (store == null) return fail("store not found");
        JsonObject answer = item_answer("item", store_out(store));
        List<JsonObject> products = rows("products", r -> s(r, "state").equals("1") && s(r, "user_id").equals(s(store, "user_id")));
        products.sort(by_ladder());
        answer.add("products", all(products, this::product_out));
        List<String> named = ids(s(store, "brand_work"));
        named.addAll(ids(s(store, "brand_partner")));
        answer.add("brands", all(rows("brands", r -> named.contains(s(r, "id"))), this::copy));
        return answer;
    }

    //====================================================================================================================================
    private JsonObject add_order(JsonObject p) {
        JsonObject product = find("products", s(p, "product_id"));
        if (find("users", s(p, "user_id")) == null || product == null) return fail("unknown user or product");
        long price = num(s(product, "price"));
        if (s(p, "number_of_product").equals("1")) price = price / 2;
        if (s(p, "payment_service").equals("1")) price += 25000;
        JsonObject order = new JsonObject();
        order.addProperty("id", next_id("orders"));
        for (String key : new String[]{"user_id", "product_id", "number_of_product", "nation_code", "address"}) order.addProperty(key, s(p, key));
        order.addProperty("service", s(p, "payment_service"));
        order.addProperty("price", "" + price);
        order.addProperty("state", "5");
        order.addProperty("bank_token", "");
        order.addProperty("created_at", now());
        order.addProperty("updated_at", now());
        server.table("orders").add(order);
        return item_answer("order", order_out(order));
    }

    private JsonObject get_orders_list(JsonObject p) {
        List<JsonObject> found = rows("orders", r -> s(r, "user_id").equals(s(p, "user_id")));
        found.sort(by_id_desc());
        return item_answer("list", page(found, s(p, "offset"), this::order_out));
    }

    private JsonObject add_insurance(JsonObject p, Map<String, String> urls) {
        JsonObject user = find("users", s(p, "user_id"));
        if (user == null) return fail("user not found");
        JsonObject insurance = new JsonObject();
        insurance.addProperty("id", next_id("insurances"));
        insurance.addProperty("user_id", s(user, "id"));
        insurance.addProperty("store_id", s(user, "store_id"));
        insurance.addProperty("state", s(p, "is_online_payment").equals("1") ? "5" : "8");
        for (String key : insurance_keys) insurance.addProperty(key, s(p, key));
        for (int i = 1; i <= 4; i++) insurance.addProperty("image_" + i, urls.getOrDefault("image_" + i, ""));
        insurance.addProperty("created_at", now());
        insurance.addProperty("updated_at", now());
        server.table("insurances").add(insurance);
        return item_answer("insurance", insurance.deepCopy());
    }

    private JsonObject get_insurance_list(JsonObject p) {
        List<JsonObject> found = rows("insurances", r -> s(r, "user_id").equals(s(p, "user_id")));
        found.sort(by_id_desc());
        return item_answer("list", page(found, s(p, "offset"), this::copy));
    }

    private JsonObject get_insurance_info(JsonObject p) {
        JsonObject insurance = find("insurances", s(p, "item_id"));
        if (insurance == null) return fail("insurance not found");
        return item_answer("item", insurance.deepCopy());
    }

    //====================================================================================================================================
    // an active ad for the page, city and kind of user, not among showed_ads
    private JsonObject get_advertise(JsonObject p) {
        List<String> showed = ids(s(p, "showed_ads"));
        List<JsonObject> found = rows("ads", r -> s(r, "state").equals("1") && !showed.contains(s(r, "id"))
                && matches(r, "advertise_page", s(p, "advertise_page")) && matches(r, "city_id", s(p, "city_id"))
                && matches(r, "advertise_user", s(p, "advertise_user")));
        if (found.isEmpty()) return fail("no advertise");
        return item_answer("advertise", found.get(0).deepCopy());
    }

    private JsonObject count_ad(JsonObject p, String key) {
        JsonObject ad = find("ads", s(p, "advertise_id"));
        if (ad == null) return fail("advertise not found");
        ad.addProperty(key, "" + (num(s(ad, key)) + 1));
        return ok();
    }

    //====================================================================================================================================
    // copies for answers; nested cities never carry regions
    private JsonObject copy(JsonObject record) {
        return record.deepCopy();
    }

    private JsonObject user_out(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.add("city", city_out(s(user, "city_id")));
        return out;
    }

    private JsonObject city_out(String id) {
        JsonObject city = find("cities", id);
        if (city == null) return new JsonObject();
        JsonObject out = city.deepCopy();
        out.remove("regions");
        return out;
    }

    private JsonObject region_copy(JsonObject region) {
        JsonObject out = region.deepCopy();
        out.remove("city");
        return out;
    }

    private JsonObject store_out(JsonObject store) {
        JsonObject out = store.deepCopy();
        JsonObject owner = find("users", s(store, "user_id"));
        out.add("user", owner == null ? new JsonObject() : user_out(owner));
        out.addProperty("type", store_level(store));
        out.add("city", city_out(s(store, "city_id")));
        out.add("region", new JsonObject());
        for (JsonObject city : rows("cities", r -> r.has("regions"))) {
            for (JsonElement region : city.getAsJsonArray("regions")) {
                if (s(region.getAsJsonObject(), "id").equals(s(store, "region_id"))) out.add("region", region_copy(region.getAsJsonObject()));
            }
        }
        return out;
    }

    private JsonObject product_out(JsonObject product) {
        JsonObject out = product.deepCopy();
        JsonObject owner = find("users", s(product, "user_id"));
        out.add("user", owner == null ? new JsonObject() : user_out(owner));
        out.add("city", city_out(s(product, "city_id")));
        String store_id = s(owner, "store_id");
        boolean wholesale = s(owner, "level").equals("2");
        out.addProperty("store_id", store_id);
        out.addProperty("wholesaler_id", wholesale ? store_id : "");
        out.addProperty("retailer_id", wholesale ? "" : store_id);
        return out;
    }

    private JsonObject story_out(JsonObject story) {
        JsonObject out = story.deepCopy();
        JsonObject owner = find("users", s(story, "user_id"));
        out.add("user", owner == null ? new JsonObject() : user_out(owner));
        return out;
    }

    private JsonObject order_out(JsonObject order) {
        JsonObject out = order.deepCopy();
        JsonObject product = find("products", s(order, "product_id"));
        if (product != null) out.add("product", product_out(product));
        return out;
    }

    //====================================================================================================================================
    private boolean is_public(String user_id) {
        JsonObject user = find("users", user_id);
        return user != null && s(user, "type").equals("1") && s(user, "state").equals("1") && is_true(s(user, "is_verified"));
    }

    private boolean is_public_store(JsonObject store) {
        return s(store, "state").equals("1") && is_public(s(store, "user_id"));
    }

    private boolean is_public_product(JsonObject product) {
        return s(product, "state").equals("1") && is_public(s(product, "user_id"));
    }

    // "2" wholesaler, "1" retailer, by the owner's level
    private String store_level(JsonObject store) {
        return s(find("users", s(store, "user_id")), "level").equals("2") ? "2" : "1";
    }

    private double distance(JsonObject store, double lat, double lng) {
        if (s(store, "latitude").isEmpty() || s(store, "longitude").isEmpty()) return Double.MAX_VALUE;
        double d_lat = dbl(s(store, "latitude")) - lat;
        double d_lng = (dbl(s(store, "longitude")) - lng) * Math.cos(Math.toRadians(lat));
        return d_lat * d_lat + d_lng * d_lng;
    }

    private Comparator<JsonObject> by_id_desc() {
        return Comparator.comparingLong((JsonObject r) -> num(s(r, "id"))).reversed();
    }

    // last laddered (or added) first
    private Comparator<JsonObject> by_ladder() {
        return Comparator.comparingLong((JsonObject r) -> num(s(r, "ladder"))).thenComparingLong(r -> num(s(r, "id"))).reversed();
    }

    //====================================================================================================================================
    JsonObject find(String table, String id) {
        return id.isEmpty() ? null : find_by(table, "id", id);
    }

    private JsonObject find_by(String table, String key, String value) {
        for (JsonElement element : server.table(table)) {
            if (s(element.getAsJsonObject(), key).equals(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private JsonObject first(String table) {
        JsonArray rows = server.table(table);
        return rows.size() == 0 ? new JsonObject() : rows.get(0).getAsJsonObject();
    }

    private List<JsonObject> rows(String table, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : server.table(table)) if (keep.test(element.getAsJsonObject())) out.add(element.getAsJsonObject());
        return out;
    }

    private static List<JsonObject> rows_of(List<JsonObject> list, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : list) if (keep.test(row)) out.add(row);
        return out;
    }

    private String next_id(String table) {
        long max = 0;
        for (JsonElement element : server.table(table)) max = Math.max(max, num(s(element.getAsJsonObject(), "id")));
        return "" + (max + 1);
    }

    private static JsonArray all(List<JsonObject> list, Function<JsonObject, JsonObject> out) {
        JsonArray array = new JsonArray();
        for (JsonObject row : list) array.add(out.apply(row));
        return array;
    }

    // the rows from the offset on; a missing or negative offset starts at the first
    private static List<JsonObject> from_offset(List<JsonObject> list, String offset) {
        return list.subList((int) Math.min(Math.max(num(offset), 0), list.size()), list.size());
    }

    private static JsonArray page(List<JsonObject> list, String offset, Function<JsonObject, JsonObject> out) {
        List<JsonObject> rest = from_offset(list, offset);
        return all(rest.subList(0, Math.min(page_size, rest.size())), out);
    }

    //====================================================================================================================================
    // a JSON array (or the text of one, quoted ids or not) as a list of strings; anything else is empty
    static List<String> ids(String text) {
        List<String> out = new ArrayList<>();
        try {
            for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) out.add(element.getAsString().trim());
        } catch (Exception e) {
        }
        return out;
    }

    static String s(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return "";
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static boolean in(List<String> list, String value) {
        return list.isEmpty() || list.contains(value);
    }

    // a blank key on the record matches everyone
    private static boolean matches(JsonObject record, String key, String value) {
        return s(record, key).isEmpty() || s(record, key).equals(value);
    }

    private static boolean is_true(String value) {
        return value.equals("1") || value.equals("true");
    }

    static long num(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    //====================================================================================================================================
    static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "true");
        return answer;
    }

    static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "false");
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject item_answer(String key, JsonElement item) {
        JsonObject answer = ok();
        answer.add(key, item);
        return answer;
    }
    //====================================================================================================================================
}
