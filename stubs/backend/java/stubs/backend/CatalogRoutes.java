// Catalogue paths of the backend stand-in (a stand-in for the app's backend, for tests and the start
// command): products, categories, search, news, favourites, feedback, ratings, comments and votes.
// Product JSON uses the field names of Product.fill and its parts; the details bit mask in the path
// decides which sections are sent.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubs.backend.BackendStub.Call;
import stubs.backend.BackendStub.Reply;
import stubs.backend.StubState.User;

final class CatalogRoutes {
    private CatalogRoutes() {}

    /** Stored product fields sent only when their details bit is set (as Product.fill reads them). */
    private static final Map<String, Long> BITS = new LinkedHashMap<>();
    static {
        for (String k : new String[] {"badge", "warnings"}) BITS.put(k, 0x1000000L);
        for (String k : new String[] {"addInfo", "chgDate", "gs1Manu", "ingr", "label", "manu", "orig", "quant", "brand", "status"}) BITS.put(k, 0x1L);
        BITS.put("ingrList", 0x4L);
        BITS.put("nutriTable", 0x200L);
        BITS.put("palmOilSumm", 0x2000L);
        BITS.put("palmOilDetails", 0x4000L);
        BITS.put("fishDetails", 0x4000L);
        BITS.put("polymerDetails", 0x1000000000L);
        BITS.put("nanopartDetails", 0x100000000L);
    }
    /** Stored fields the stub turns into the app's shapes itself. */
    private static final Set<String> INTERNAL = Set.of("offers", "ratings", "comments", "labels", "allergies", "co2", "tags");
    /** Basic product details used in lists (badge and warnings). */
    static final long BASIC = 0x1000000L;

    static void register(BackendStub.Router r) {
        r.api("GET", "/rest/prodlist/ean/(\\d+)/(\\d+)", CatalogRoutes::byEan);
        r.api("GET", "/rest/prod/id/(\\d+)/(\\d+)", c -> byId(c, 0));
        r.api("GET", "/rest/proda/id/(\\d+)/(\\d+)/(\\d+)", c -> byId(c, (int) c.num(3)));
        r.api("POST", "/rest/prod/refresh/(\\d+)", CatalogRoutes::refresh);
        r.api("GET", "/rest/prod/gsearch/(\\d+)/(\\d+)/(.+)", CatalogRoutes::gsearch);
        r.api("GET", "/rest/prod/csearch/(-?\\d+)/(\\d+)/(\\d+)/(\\d+)/(.+)", CatalogRoutes::csearch);
        r.api("GET", "/rest/term/prod/(.+)/(\\d+)", CatalogRoutes::terms);
        r.api("GET", "/rest/gcat/id/(\\d+)/(\\d+)/(\\d+)", CatalogRoutes::gcat);
        r.api("*", "/rest/cat3/id/(\\d+)/(\\d+)/(\\d+)/(\\d+)/(\\d+)", CatalogRoutes::cat3);
        r.api("GET", "/rest/news/list/(\\d+)/(\\d+)/(\\d+)", c -> newsList(c, c.num(3), c.num(1), 0, c.num(2)));
        r.api("GET", "/rest/news/list/(\\d+)/(\\d+)/(\\d+)/(\\d+)", c -> newsList(c, c.num(4), c.num(2), c.num(1), c.num(3)));
        r.api("GET", "/rest/news/id/(\\d+)/(\\d+)", CatalogRoutes::newsItem);
        r.api("GET", "/rest/user/favorites/list", CatalogRoutes::favorites);
        r.map("GET", "/rest/user/favorites/(add|remove)", CatalogRoutes::favoriteChange);
        r.api("POST", "/rest/feedback", CatalogRoutes::feedback);
        r.api("POST", "/rest/feedback/add", CatalogRoutes::feedbackAdd);
        r.map("POST", "/rest/comment/vote/(\\d+)/(\\d+)/([01])", CatalogRoutes::vote);
    }

    // ---- products ----

    static JsonObject product(StubState st, JsonObject p, long d, User u, int kind) {
        JsonObject o = new JsonObject();
        long id = p.get("id").getAsLong();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            if (INTERNAL.contains(e.getKey())) continue;
            Long bit = BITS.get(e.getKey());
            if (bit == null || (d & bit) != 0) o.add(e.getKey(), e.getValue().deepCopy());
        }
        if (o.has("badge")) {
            // The diet scores are the user's: a diet whose warning the user has not turned on suits (100).
            JsonObject badge = o.getAsJsonObject("badge");
            JsonObject warnings = u == null ? new JsonObject() : u.personalization;
            for (String diet : new String[] {"gluten", "lactose", "vegan", "veggie"}) {
                if (badge.has(diet + "Score") && !on(warnings, diet + "Warning")) badge.addProperty(diet + "Score", 100);
            }
        }
        List<JsonObject> path = st.categoryPath(p.get("catId").getAsLong());
        if (!path.isEmpty()) o.addProperty("catName", path.get(path.size() - 1).get("name").getAsString());
        if (path.size() > 1) o.addProperty("catPathName", path.get(1).get("name").getAsString());
        o.addProperty("favorite", u != null && u.favorites.contains(id));
        double[] rating = st.starRating(id);
        o.addProperty("starRating", rating[0]);
        o.addProperty("starRatingCount", (int) rating[1]);
        if ((d & 0x2L) != 0 && p.has("ingr")) o.add("ingrDesc", ingredientsDescription(p));
        if ((d & 0x400L) != 0 && p.has("nutriTable")) o.add("trafficLight", trafficLight(p.getAsJsonObject("nutriTable"), u));
        if ((d & 0x800000L) != 0) o.add("labelSumm", copy(p, "labels", "details", null));
        if ((d & 0x8L) != 0) o.add("labelList", copy(p, "labels", null, null));
        if ((d & 0x2000000L) != 0) o.add("allergySumm", copy(p, "allergies", "desc", u == null ? new JsonObject() : u.personalization));
        if ((d & 0x4000000L) != 0) o.add("allergyDetails", copy(p, "allergies", null, null));
        if ((d & 0x100L) != 0) {
            JsonArray cp = new JsonArray();
            for (JsonObject c : path) cp.add(idName(c));
            o.add("catPath", cp);
        }
        if ((d & 0x400000L) != 0) {
            JsonObject alt = alternatives(st, p, kind == 0 ? 1 : kind, u);
            if (alt != null) o.add("altProducts", alt);
        }
        if ((d & 0x10000000L) != 0) o.add("comments", comments(st, id, u));
        JsonArray offers = p.getAsJsonArray("offers");
        if (offers != null && offers.size() > 0) {
            List<JsonObject> sorted = new ArrayList<>();
            offers.forEach(e -> sorted.add(offer(e.getAsJsonObject())));
            if ((d & 0x20000000L) != 0) {
                JsonObject sum = new JsonObject();
                sum.add("directBuyV2", sorted.stream().min(Comparator.comparingLong(x -> num(x, "priority"))).get().deepCopy());
                sum.addProperty("hasPriceComparison", sorted.size() > 1);
                o.add("offerSummary", sum);
            }
            if ((d & 0x40000000L) != 0) {
                sorted.sort(Comparator.comparingLong(x -> num(x, "priceAsNumber")));
                JsonArray quotes = new JsonArray();
                sorted.forEach(x -> quotes.add(x.deepCopy()));
                JsonObject list = new JsonObject();
                list.add("quotesV2", quotes);
                list.addProperty("hasAdditionalLocalOffers", false);
                list.addProperty("hasOffersForOtherLocation", false);
                o.add("offerList", list);
            }
        }
        return o;
    }

    /** An offer with the price texts Offer.fill needs (formattedPrice and formattedDeliveryCost must not be missing). */
    private static JsonObject offer(JsonObject stored) {
        JsonObject o = stored.deepCopy();
        String price = String.format(java.util.Locale.GERMANY, "%.2f", o.get("priceAsNumber").getAsLong() / 100.0);
        double delivery = o.has("deliveryCostAsNumber") ? o.get("deliveryCostAsNumber").getAsDouble() : 0;
        String deliveryText = delivery > 0 ? String.format(java.util.Locale.GERMANY, "%.2f", delivery) : "";
        if (!o.has("currency")) o.addProperty("currency", "EUR");
        o.addProperty("price", price);
        o.addProperty("formattedPrice", price);
        o.addProperty("deliveryCostAsNumber", delivery);
        o.addProperty("deliveryCost", deliveryText);
        o.addProperty("formattedDeliveryCost", deliveryText);
        return o;
    }

    private static long num(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsLong() : Long.MAX_VALUE; }

    private static JsonObject idName(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.get("id").getAsLong());
        o.addProperty("name", c.get("name").getAsString());
        return o;
    }

    /** Copies the array p[key], dropping field drop; with warnings given, keeps only the allergies the user's warnings ask for. */
    private static JsonArray copy(JsonObject p, String key, String drop, JsonObject warnings) {
        JsonArray out = new JsonArray();
        if (!p.has(key)) return out;
        for (JsonElement e : p.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (drop != null) o.remove(drop);
            if (warnings != null) {
                String flag = switch (o.get("name").getAsString()) {
                    case "Gluten" -> "glutenWarning";
                    case "Laktose" -> "lactoseWarning";
                    case "Vegan" -> "veganWarning";
                    case "Veggie" -> "veggieWarning";
                    default -> "";
                };
                if (!on(warnings, flag)) continue;
            }
            out.add(o);
        }
        return out;
    }

    /** Whether the user's personalization has the given warning turned on. */
    private static boolean on(JsonObject warnings, String flag) {
        JsonElement on = warnings.get(flag);
        return on != null && on.isJsonPrimitive() && on.getAsBoolean();
    }

    /** The ingredient text in parts; parts naming a rated ingredient carry its type and score. */
    private static JsonArray ingredientsDescription(JsonObject p) {
        JsonArray out = new JsonArray();
        String[] parts = p.get("ingr").getAsString().split(",\\s*");
        for (int i = 0; i < parts.length; i++) {
            JsonObject part = new JsonObject();
            part.addProperty("text", parts[i] + (i < parts.length - 1 ? ", " : ""));
            if (p.has("ingrList")) for (JsonElement e : p.getAsJsonArray("ingrList")) {
                JsonObject ing = e.getAsJsonObject();
                if (ing.get("name").getAsString().equalsIgnoreCase(parts[i].trim())) {
                    part.addProperty("type", ing.has("type") ? ing.get("type").getAsString() : "en");
                    part.addProperty("score", ing.has("rateScore") ? ing.get("rateScore").getAsInt() : 0);
                }
            }
            out.add(part);
        }
        return out;
    }

    /** Traffic light per 100 g from the nutrition table (UK FSA limits), worded in the user's locale. */
    private static JsonObject trafficLight(JsonObject table, User u) {
        boolean en = u != null && u.locale().startsWith("en");
        String[] words = en ? new String[] {"low", "medium", "high"} : new String[] {"niedrig", "mittel", "hoch"};
        Object[][] limits = {{"fat", 3.0, 17.5}, {"saturatedFat", 1.5, 5.0}, {"sugar", 5.0, 22.5}, {"salt", 0.3, 1.5}};
        JsonObject out = new JsonObject();
        for (Object[] l : limits) {
            String key = (String) l[0];
            if (!table.has(key)) continue;
            double v = table.get(key).getAsDouble();
            JsonObject n = new JsonObject();
            n.addProperty("value", v);
            n.addProperty("desc", v <= (Double) l[1] ? words[0] : v > (Double) l[2] ? words[2] : words[1]);
            out.add(key, n);
        }
        return out;
    }

    /** Kind 1: other products of the same category, best rated first; kind 2: other products of the same brand. */
    private static JsonObject alternatives(StubState st, JsonObject p, int kind, User u) {
        JsonObject kinds = st.data.getAsJsonObject("alternativeKinds");
        if (!kinds.has(String.valueOf(kind))) return null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : st.products.values()) {
            if (q == p) continue;
            boolean match = kind == 1 ? q.get("catId").getAsLong() == p.get("catId").getAsLong()
                    : q.has("brand") && p.has("brand") && q.get("brand").getAsString().equals(p.get("brand").getAsString());
            if (match) list.add(q);
        }
        if (list.isEmpty()) return null;
        list.sort(Comparator.comparingDouble(q -> -st.starRating(q.get("id").getAsLong())[0]));
        JsonArray prods = new JsonArray();
        for (JsonObject q : list) prods.add(product(st, q, BASIC, u, 0));
        JsonObject alt = new JsonObject();
        alt.addProperty("kindId", kind);
        alt.addProperty("kindText", kinds.get(String.valueOf(kind)).getAsString());
        alt.add("prodList", prods);
        return alt;
    }

    private static JsonArray comments(StubState st, long productId, User u) {
        List<StubState.Comment> list = new ArrayList<>();
        for (StubState.Comment c : st.comments.values()) if (c.productId == productId) list.add(c);
        list.sort(Comparator.comparingLong(c -> -c.date));
        JsonArray out = new JsonArray();
        for (StubState.Comment c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("productId", c.productId);
            o.addProperty("text", c.text);
            if (c.sentiment != null) o.addProperty("sentiment", c.sentiment);
            o.addProperty("tried", c.tried);
            o.addProperty("date", c.date);
            o.addProperty("yesCount", c.yesCount());
            o.addProperty("noCount", c.noCount());
            o.addProperty("voteDirection", u == null ? 0 : c.votes.getOrDefault(u.id, 0));
            o.addProperty("mayDelete", u != null && c.authorId != null && c.authorId == u.id);
            out.add(o);
        }
        return out;
    }

    private static JsonObject findProduct(Call c, long id) {
        JsonObject p = c.state().products.get(id);
        if (p == null) throw c.fail(4102, "Product not found.");
        return p;
    }

    private static Reply byEan(Call c) {
        long d = c.num(1), ean = c.num(2);
        User u = c.user();
        JsonArray out = new JsonArray();
        for (JsonObject p : c.state().products.values()) if (p.get("ean").getAsLong() == ean) out.add(product(c.state(), p, d, u, 0));
        if (out.size() == 0) return c.error(4102, "Product not found.");
        return c.ok(out);
    }

    private static Reply byId(Call c, int kind) {
        User u = c.user();
        return c.ok(product(c.state(), findProduct(c, c.num(2)), c.num(1), u, kind));
    }

    /** Body: [{"id": n} or {"ean": n}, ...]; unknown entries are left out. */
    private static Reply refresh(Call c) {
        JsonElement body = c.json();
        if (body == null || !body.isJsonArray()) return c.error(400, "Expected a JSON array of {id, ean}.");
        User u = c.user();
        JsonArray out = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject ref = e.getAsJsonObject();
            for (JsonObject p : c.state().products.values()) {
                boolean hit = ref.has("id") ? p.get("id").getAsLong() == ref.get("id").getAsLong()
                        : ref.has("ean") && p.get("ean").getAsLong() == ref.get("ean").getAsLong();
                if (hit) { out.add(product(c.state(), p, c.num(1), u, 0)); break; }
            }
        }
        return c.ok(out);
    }

    // ---- search ----

    private static boolean matches(StubState st, JsonObject p, String query) {
        StringBuilder hay = new StringBuilder(p.get("name").getAsString()).append(' ').append(p.get("ean").getAsString());
        if (p.has("brand")) hay.append(' ').append(p.get("brand").getAsString());
        for (JsonObject c : st.categoryPath(p.get("catId").getAsLong())) hay.append(' ').append(c.get("name").getAsString());
        String h = hay.toString().toLowerCase();
        for (String t : query.toLowerCase().trim().split("\\s+")) if (!h.contains(t)) return false;
        return !query.isBlank();
    }

    /** Matching products grouped by category: [{id, name, prodMbrs: up to n}]. */
    private static Reply gsearch(Call c) {
        long d = c.num(1);
        int n = (int) c.num(2);
        String q = c.group(3);
        User u = c.user();
        Map<Long, JsonObject> groups = new LinkedHashMap<>();
        for (JsonObject p : c.state().products.values()) {
            if (!matches(c.state(), p, q)) continue;
            long catId = p.get("catId").getAsLong();
            JsonObject g = groups.computeIfAbsent(catId, k -> {
                JsonObject o = idName(c.state().categories.get(k));
                o.add("prodMbrs", new JsonArray());
                return o;
            });
            JsonArray members = g.getAsJsonArray("prodMbrs");
            if (members.size() < n) members.add(product(c.state(), p, d, u, 0));
        }
        if (groups.isEmpty()) return c.error(4103, "No products found.");
        JsonArray out = new JsonArray();
        groups.values().forEach(out::add);
        return c.ok(out);
    }

    /** Path: category id (unknown or negative: all), details, offset, count, query. */
    private static Reply csearch(Call c) {
        long catId = c.num(1), d = c.num(2);
        int offset = (int) c.num(3), n = (int) c.num(4);
        String q = c.group(5);
        User u = c.user();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : c.state().productsIn(catId)) if (matches(c.state(), p, q)) hits.add(p);
        JsonArray out = new JsonArray();
        for (int i = offset; i < hits.size() && i < offset + n; i++) out.add(product(c.state(), hits.get(i), d, u, 0));
        return c.ok(out);
    }

    /** Up to n words of product names, brands and categories that start with the typed text. */
    private static Reply terms(Call c) {
        String q = c.group(1).toLowerCase().trim();
        int n = (int) c.num(2);
        Set<String> words = new TreeSet<>();
        List<String> texts = new ArrayList<>();
        for (JsonObject p : c.state().products.values()) {
            texts.add(p.get("name").getAsString());
            if (p.has("brand")) texts.add(p.get("brand").getAsString());
        }
        for (JsonObject cat : c.state().categories.values()) texts.add(cat.get("name").getAsString());
        for (String t : texts) {
            if (t.toLowerCase().startsWith(q)) words.add(t.toLowerCase());
            for (String w : t.toLowerCase().split("[^\\p{L}\\p{N}%]+")) if (!w.isEmpty() && w.startsWith(q)) words.add(w);
        }
        JsonArray out = new JsonArray();
        words.stream().limit(n).forEach(out::add);
        return c.ok(out);
    }

    // ---- categories ----

    private static JsonObject category(Call c, long id) {
        JsonObject cat = c.state().categories.get(id);
        if (cat == null) throw c.fail(404, "Category not found.");
        JsonObject o = idName(cat);
        JsonArray path = new JsonArray();
        for (JsonObject p : c.state().categoryPath(id)) path.add(idName(p));
        o.add("catPath", path);
        return o;
    }

    private static JsonArray members(Call c, long id) {
        JsonArray subs = new JsonArray();
        for (JsonObject s : c.state().children(id)) subs.add(idName(s));
        return subs;
    }

    /** Path: category id, details, n. Subcategories and the first n products of the category. */
    private static Reply gcat(Call c) {
        long id = c.num(1), d = c.num(2);
        int n = (int) c.num(3);
        User u = c.user();
        JsonObject o = category(c, id);
        JsonArray subs = members(c, id);
        if (subs.size() > 0) o.add("catMbrs", subs);
        JsonArray prods = new JsonArray();
        for (JsonObject p : c.state().productsIn(id)) if (prods.size() < n) prods.add(product(c.state(), p, d, u, 0));
        o.add("prodMbrs", prods);
        return c.ok(o);
    }

    /**
     * Path: category id, parts (1 subcategories, 2 filter groups, 4 filtered count, 8 products), details,
     * offset, count. Body: the filter selection of CategoryFilters.toJson.
     */
    private static Reply cat3(Call c) {
        long id = c.num(1), parts = c.num(2), d = c.num(3);
        int offset = (int) c.num(4), n = (int) c.num(5);
        User u = c.user();
        JsonObject o = category(c, id);
        List<JsonObject> all = c.state().productsIn(id);
        List<JsonObject> prods = new ArrayList<>(all);
        JsonElement body = c.json();
        if (body != null && body.isJsonArray()) for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("name")) continue;
            JsonObject f = e.getAsJsonObject();
            String name = f.get("name").getAsString();
            String single = f.has("singleValue") ? f.get("singleValue").getAsString() : null;
            if (name.equals("orderedBy")) {
                if ("rating".equals(single)) prods.sort(Comparator.comparingDouble(p -> -c.state().starRating(p.get("id").getAsLong())[0]));
                if ("name".equals(single)) prods.sort(Comparator.comparing(p -> p.get("name").getAsString()));
            } else if (name.equals("brand") && f.has("valueList")) {
                List<String> brands = new ArrayList<>();
                f.getAsJsonArray("valueList").forEach(v -> brands.add(v.getAsString()));
                prods.removeIf(p -> !p.has("brand") || !brands.contains(p.get("brand").getAsString()));
            } else if ("on".equals(single)) {
                prods.removeIf(p -> !p.has("tags") || !p.getAsJsonArray("tags").contains(new JsonPrimitive(name)));
            }
        }
        JsonArray subs = members(c, id);
        if ((parts & 1) != 0 && subs.size() > 0) o.add("catMbrs", subs);
        if ((parts & 2) != 0) {
            JsonArray groups = c.state().data.getAsJsonArray("filterGroups").deepCopy();
            JsonObject brand = new JsonObject();
            brand.addProperty("groupType", "MultiValue");
            brand.addProperty("groupName", "brand");
            brand.addProperty("groupLabel", "Marke");
            JsonArray list = new JsonArray();
            all.stream().filter(p -> p.has("brand")).map(p -> p.get("brand").getAsString()).distinct().sorted().forEach(b -> {
                JsonObject f = new JsonObject();
                f.addProperty("name", b);
                f.addProperty("label", b);
                list.add(f);
            });
            brand.add("filterList", list);
            groups.add(brand);
            o.add("filterGroups", groups);
        }
        if ((parts & 4) != 0) o.addProperty("filteredProdCnt", prods.size());
        if ((parts & 8) != 0) {
            JsonArray page = new JsonArray();
            for (int i = offset; i < prods.size() && i < offset + n; i++) page.add(product(c.state(), prods.get(i), d, u, 0));
            o.add("prodMbrs", page);
        }
        return c.ok(o);
    }

    // ---- news ----

    /** Flags: 1 content and image source, 2 related news. */
    private static JsonObject news(StubState st, JsonObject item, long flags) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            String k = e.getKey();
            if (k.equals("lang") || k.equals("tags") || ((k.equals("content") || k.equals("imgSrc")) && (flags & 1) == 0)) continue;
            o.add(k, e.getValue().deepCopy());
        }
        int words = item.has("content") ? item.get("content").getAsString().replaceAll("<[^>]*>", " ").trim().split("\\s+").length : 0;
        JsonObject v2 = new JsonObject();
        v2.addProperty("article_length", words < 300 ? 0 : words < 800 ? 1 : 2);
        o.add("news_v2", v2);
        if ((flags & 2) != 0) {
            JsonArray rel = new JsonArray();
            for (JsonObject other : st.news.values()) {
                if (other == item || !other.get("lang").equals(item.get("lang")) || rel.size() >= 3) continue;
                for (JsonElement t : other.getAsJsonArray("tags")) if (item.getAsJsonArray("tags").contains(t)) { rel.add(news(st, other, 0)); break; }
            }
            JsonObject related = new JsonObject();
            if (rel.size() > 0) related.add("newsList", rel);
            o.add("related", related);
        }
        return o;
    }

    /** News of the session's language (personalization.locale, default de), type 0 = all, newest first;
     *  paths list/{flags}/{size}/{type} and list/{from}/{flags}/{size}/{type}, from = items the app already has. */
    private static Reply newsList(Call c, long type, long flags, long from, long size) {
        User u = c.user();
        String lang = u == null ? "de" : u.locale();
        if (size <= 0) size = 10;
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject n : c.state().news.values()) {
            if (!n.get("lang").getAsString().equals(lang)) continue;
            boolean typed = false;
            for (JsonElement t : n.getAsJsonArray("tags")) typed |= t.getAsLong() == type;
            if (type == 0 || typed) items.add(n);
        }
        items.sort(Comparator.comparing((JsonObject n) -> n.get("date").getAsString()).reversed());
        JsonArray out = new JsonArray();
        for (long i = from; i < items.size() && i < from + size; i++) out.add(news(c.state(), items.get((int) i), flags));
        return c.ok(out);
    }

    private static Reply newsItem(Call c) {
        JsonObject item = c.state().news.get(c.num(1));
        if (item == null) return c.error(404, "News item not found.");
        return c.ok(news(c.state(), item, c.num(2)));
    }

    // ---- favourites, feedback, ratings, comments, votes ----

    private static Reply favorites(Call c) {
        User u = c.requireSession().user;
        long d = c.param("details") != null ? Long.parseLong(c.param("details")) : BASIC;
        JsonArray out = new JsonArray();
        for (Long id : u.favorites) if (c.state().products.containsKey(id)) out.add(product(c.state(), c.state().products.get(id), d, u, 0));
        return c.ok(out);
    }

    private static Reply favoriteChange(Call c) {
        User u = c.requireSession().user;
        String pid = c.param("productId");
        if (pid == null) return c.error(400, "productId missing.");
        long id = findProduct(c, Long.parseLong(pid)).get("id").getAsLong();
        if (c.group(1).equals("add")) u.favorites.add(id);
        else u.favorites.remove(id);
        JsonObject o = new JsonObject();
        o.addProperty("productId", String.valueOf(id));
        o.addProperty("favorite", u.favorites.contains(id));
        o.addProperty("count", String.valueOf(u.favorites.size()));
        return c.ok(o);
    }

    /** Body: {message, email, source, sourceDetail, deviceInformation}. */
    private static Reply feedback(Call c) {
        JsonObject b = c.jsonObject();
        if (!b.has("message") || b.get("message").getAsString().isBlank()) return c.error(400, "Message missing.");
        User u = c.user();
        JsonObject stored = b.deepCopy();
        stored.addProperty("id", c.state().nextId());
        stored.addProperty("userId", u == null ? null : u.id);
        stored.addProperty("received", System.currentTimeMillis());
        c.state().feedback.add(stored);
        JsonObject o = new JsonObject();
        o.addProperty("id", stored.get("id").getAsLong());
        o.addProperty("status", "received");
        return c.ok(o);
    }

    /** Body: {productId, rating?, tried, comments?: [{text, sentiment?}]}. A rating replaces the user's earlier one. */
    private static Reply feedbackAdd(Call c) {
        User u = c.requireSession().user;
        JsonObject b = c.jsonObject();
        if (!b.has("productId")) return c.error(400, "productId missing.");
        long pid = findProduct(c, b.get("productId").getAsLong()).get("id").getAsLong();
        if (b.has("rating")) {
            double r = b.get("rating").getAsDouble();
            if (r < 1 || r > 5) return c.error(400, "Rating must be 1 to 5.");
            u.ratings.put(pid, r);
        }
        boolean tried = b.has("tried") && b.get("tried").getAsBoolean();
        JsonArray ids = new JsonArray();
        if (b.has("comments")) for (JsonElement e : b.getAsJsonArray("comments")) {
            JsonObject cm = e.getAsJsonObject();
            if (!cm.has("text") || cm.get("text").getAsString().isBlank()) return c.error(400, "Comment text missing.");
            long id = c.state().nextId();
            c.state().comments.put(id, new StubState.Comment(id, pid, u.id, cm.get("text").getAsString(),
                    cm.has("sentiment") ? cm.get("sentiment").getAsBoolean() : null, tried, System.currentTimeMillis(), 0, 0));
            ids.add(id);
        }
        if (!b.has("rating") && ids.size() == 0) return c.error(400, "Neither rating nor comment.");
        double[] rating = c.state().starRating(pid);
        JsonObject o = new JsonObject();
        o.addProperty("productId", pid);
        o.addProperty("starRating", rating[0]);
        o.addProperty("starRatingCount", (int) rating[1]);
        o.add("commentIds", ids);
        return c.ok(o);
    }

    /** Path: comment id, product id, 1 = yes / 0 = no. Result numbers are strings (the app parses toString()). */
    private static Reply vote(Call c) {
        User u = c.requireSession().user;
        StubState.Comment cm = c.state().comments.get(c.num(1));
        if (cm == null || cm.productId != c.num(2)) return c.error(404, "Comment not found.");
        cm.votes.put(u.id, c.num(3) == 1 ? 1 : -1);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(cm.id));
        o.addProperty("yesCount", String.valueOf(cm.yesCount()));
        o.addProperty("noCount", String.valueOf(cm.noCount()));
        o.addProperty("voteDirection", String.valueOf(cm.votes.get(u.id)));
        return c.ok(o);
    }
}
