/*
 * Stand-in for the shop: the state and the XML-RPC API methods of the stand-in shop server
 * (StandInShop). The state lives in memory and is seeded from seed.json; every method works on it.
 */
package standin.shop;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class Shop {

    static final String SHIPPING_METHOD = "courier_TIKI/JNE";
    private static final String[] ADDRESS_KEYS = {"firstname", "lastname", "street", "city", "region", "postcode", "telephone", "country_id", "email"};

    /** A failed call: becomes the fault struct in its place (or the XML-RPC fault of a single call). */
    static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- seed.json shapes (also the live state) ----
    static class Seed {
        double rate;
        int nextOrder;
        List<Cat> categories;
        List<Brand> brands;
        List<Prod> products;
        List<Review> reviews;
        List<Slide> slides;
        List<Region> regions;
        List<Pay> payments;
        List<Coupon> coupons;
        List<Customer> customers;
        List<Wish> wishlist;
        List<OrderSeed> orders;
        String shipping, faq;
    }

    static class Cat { int id, parent, active = 1; String name; }
    static class Brand { int id, cat; String name; }
    static class Prod {
        int id, cat, brand, parent, hot, vis = 4, status = 1, imgs = 2;
        String sku, name, type = "simple", desc, from, to, size;
        double price, w, stock, max;
        Double special;
        double[] dim = {0, 0, 0};
    }
    static class Review { String sku, nick, title, detail; int vote; }
    static class Slide { String url, link; }
    static class Region { int id; String code, name; List<String> cities; }
    static class Pay { String code, title; }
    static class Coupon { String code; double percent; }
    static class Customer {
        int id;
        String email, password, firstname, lastname, gender = "", dob = "";
        double credit;
        List<Address> addresses = new ArrayList<>();
    }
    static class Address {
        int id, region_id;
        String firstname, lastname, street, city, region, postcode = "", telephone, country_id = "ID", created, updated;
        boolean def, def_billing, def_shipping;
    }
    static class Wish { int id, customer, product; }
    static class OrderSeed { int customer, address; List<int[]> items; String payment, created, status; }

    static final class Item { Prod p; double qty; Double price; }
    static final class Quote {
        int id, customer;
        boolean active = true, credit;
        Map<Integer, Item> items = new LinkedHashMap<>();
        Map<String, Object> ship, bill;
        String shipMethod, payment, coupon;
        double[] frozen;
    }
    static final class Order { int id; String inc, created, updated, status; Quote q; }

    private final String base;
    private Seed s;
    private final Map<Integer, Cat> cats = new LinkedHashMap<>();
    private final Map<Integer, Brand> brands = new LinkedHashMap<>();
    private final Map<Integer, Prod> prods = new LinkedHashMap<>();
    private final Map<Integer, Customer> customers = new LinkedHashMap<>();
    private final Map<Integer, Quote> quotes = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private int lastCustomer, lastAddress, lastWish, lastQuote, lastOrder, nextInc;

    Shop(String base) {
        this.base = base;
    }

    String base() {
        return base;
    }

    synchronized void reset() {
        try (Reader r = new InputStreamReader(Shop.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json of the stand-in shop is missing or broken", e);
        }
        cats.clear(); brands.clear(); prods.clear(); customers.clear(); quotes.clear(); orders.clear();
        s.categories.forEach(c -> cats.put(c.id, c));
        s.brands.forEach(b -> brands.put(b.id, b));
        lastCustomer = lastAddress = lastWish = lastQuote = lastOrder = 0;
        for (Prod p : s.products) {
            Prod par = prods.get(p.parent);
            if (par != null) { // sized simple child of a configurable product: the rest comes from the parent
                p.name = par.name + " - " + p.size;
                p.cat = par.cat; p.brand = par.brand; p.price = par.price; p.w = par.w; p.dim = par.dim;
                p.desc = par.desc; p.vis = 1;
            }
            prods.put(p.id, p);
        }
        for (Customer c : s.customers) {
            customers.put(c.id, c);
            lastCustomer = Math.max(lastCustomer, c.id);
            for (Address a : c.addresses) {
                a.def_billing = a.def_shipping = a.def;
                a.created = a.updated = "2024-01-02 09:00:00";
                lastAddress = Math.max(lastAddress, a.id);
            }
        }
        for (Wish w : s.wishlist) w.id = ++lastWish;
        nextInc = s.nextOrder;
        for (OrderSeed os : s.orders) { // placed through the API, then dated back
            int q = (Integer) call("cart.create", new Object[]{"id"});
            call("cart_product.add", new Object[]{q, os.items.stream().map(i -> m("product_id", i[0], "qty", i[1])).toArray()});
            call("cart_customer.set", new Object[]{q, m("mode", "customer", "customer_id", os.customer)});
            call("cart_customer.addresses", new Object[]{q, new Object[]{m("mode", "shipping", "address_id", os.address),
                    m("mode", "billing", "address_id", os.address)}});
            call("cart_shipping.method", new Object[]{q, SHIPPING_METHOD});
            call("cart_payment.method", new Object[]{q, m("method", os.payment)});
            call("cart.order", new Object[]{q});
            Order o = orders.get(orders.size() - 1);
            o.created = o.updated = os.created;
            o.status = os.status;
        }
    }

    /** One API call; a Fault (or any other exception) stands for a failed call. */
    synchronized Object call(String method, Object[] a) {
        switch (method) {
            case "catalog_category.tree": return tree(cat(arg(a, 0)));
            case "catalog_product.list": return productList(a);
            case "catalog_product.info": return productInfo(prod(arg(a, 0)));
            case "catalog_product_link.list": return associated(bySku(arg(a, 1)));
            case "customapi_images.lists": return images(bySku(arg(a, 0)));
            case "customapi_reviews.info": return reviewInfo(bySku(arg(a, 0)));
            case "customapi_reviews.lists": return reviewList(bySku(arg(a, 0)));
            case "customapi_reviews.create": return reviewCreate(a);
            case "customapi_productlist.info": return productListInfo(a);
            case "customapi_slideshows.lists": return slideshow();
            case "customapi_pages.brandgallery": return brandGallery();
            case "customapi_pages.shipping": return s.shipping;
            case "customapi_pages.faq": return s.faq;
            case "customer.create": return customerCreate(map(arg(a, 0)));
            case "customapi_customers.login": return login(str(arg(a, 0)), str(arg(a, 1)));
            case "customer_address.list": return customer(arg(a, 0)).addresses.stream().map(this::addressOut).toList();
            case "customer_address.create": return addressCreate(customer(arg(a, 0)), map(arg(a, 1)));
            case "customer_address.update": return addressUpdate(address(arg(a, 0)), map(arg(a, 1)));
            case "customer_address.delete": return owner(address(arg(a, 0))).addresses.remove(address(arg(a, 0)));
            case "directory_region.list": return regions(str(arg(a, 0)));
            case "storecredit.balance": return customer(arg(a, 0)).credit;
            case "customapi_wishlists.lists": return wishlist(customer(arg(a, 0)));
            case "customapi_wishlists.create": return wishlistCreate(customer(arg(a, 0)), bySku(arg(a, 1)));
            case "customapi_wishlists.delete": return wishlistDelete(num(arg(a, 0)));
            case "customapi_history.product": return history(customer(arg(a, 0)));
            // The store argument of cart.create is ignored in this stub: every quote is made in
            // one store, and quoteInfo always reports store_id 1. The shop's own cart.create makes
            // the quote in the store that the call names.
            case "cart.create": return quoteCreate();
            case "cart.info": return quoteInfo(quote(arg(a, 0)));
            case "cart.totals": return quoteTotals(quote(arg(a, 0)));
            case "cart.order": return order(open(arg(a, 0)));
            case "cart_product.add": return productsAdd(open(arg(a, 0)), arr(arg(a, 1)));
            case "cart_product.remove": return productsRemove(open(arg(a, 0)), arr(arg(a, 1)));
            case "customapi_setprice.set": return setPrices(open(arg(a, 0)), arr(arg(a, 1)));
            case "cart_customer.set": return quoteCustomer(open(arg(a, 0)), map(arg(a, 1)));
            case "cart_customer.addresses": return quoteAddresses(open(arg(a, 0)), arr(arg(a, 1)));
            case "cart_shipping.method": return shippingMethod(open(arg(a, 0)), str(arg(a, 1)));
            // This stub lists every payment method from seed.json once the quote is found,
            // whatever the quote holds. The shop's cart_payment.list returns only the methods that
            // are available for that quote.
            case "cart_payment.list": quote(arg(a, 0)); return s.payments.stream().map(p -> m("code", p.code, "title", p.title)).toList();
            case "cart_payment.method": return paymentMethod(open(arg(a, 0)), str(map(arg(a, 1)).get("method")));
            case "cart_coupon.add": return couponAdd(open(arg(a, 0)), str(arg(a, 1)));
            case "enterprise_customerbalance_quote.setAmount": return credit(open(arg(a, 0)), true);
            case "enterprise_customerbalance_quote.removeAmount": return credit(open(arg(a, 0)), false);
            case "sales_order.list": return orderList(map(arg(a, 0)));
            case "sales_order.info": return orderInfo(orderByInc(str(arg(a, 0))));
            default: throw new Fault(3, "Invalid api path.");
        }
    }

    // ---- catalog ----

    private Map<String, Object> tree(Cat c) {
        List<Object> children = new ArrayList<>();
        for (Cat k : cats.values()) if (k.parent == c.id) children.add(tree(k));
        return m("category_id", "" + c.id, "name", c.name, "is_active", "" + c.active, "children", children);
    }

    private Set<Integer> subtree(Cat c) {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(c.id);
        for (Cat k : cats.values()) if (k.parent == c.id) ids.addAll(subtree(k));
        return ids;
    }

    private List<Integer> categoryIds(Prod p) {
        Brand b = brands.get(p.brand);
        return b == null ? (p.cat == 0 ? List.of() : List.of(p.cat)) : List.of(p.cat, b.cat);
    }

    private List<Prod> filtered(Object filters, Object category) {
        Map<?, ?> f = map(filters);
        Set<Integer> in = str(category).isBlank() ? null : subtree(cat(category));
        List<Prod> out = new ArrayList<>();
        for (Prod p : prods.values()) {
            if (in != null && categoryIds(p).stream().noneMatch(in::contains)) continue;
            if (matches(p, f)) out.add(p);
        }
        return out;
    }

    private boolean matches(Prod p, Map<?, ?> filters) {
        for (Map.Entry<?, ?> e : filters.entrySet()) {
            String v = attribute(p, str(e.getKey()));
            Map<?, ?> conds = e.getValue() instanceof Map<?, ?> cm ? cm : Map.of("=", e.getValue());
            for (Map.Entry<?, ?> c : conds.entrySet()) {
                String op = str(c.getKey());
                boolean ok = switch (op) {
                    case "=" -> v.equalsIgnoreCase(str(c.getValue()));
                    case "neq" -> !v.equalsIgnoreCase(str(c.getValue()));
                    case "in" -> Arrays.stream(arr(c.getValue())).anyMatch(x -> v.equalsIgnoreCase(str(x)));
                    case "like" -> like(str(c.getValue())).matcher(v).matches();
                    default -> throw new Fault(102, "Invalid filter condition: " + op);
                };
                if (!ok) return false;
            }
        }
        return true;
    }

    private static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote("" + ch));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static String attribute(Prod p, String key) {
        return switch (key) {
            case "status" -> "" + p.status;
            case "em_hot" -> "" + p.hot;
            case "visibility" -> "" + p.vis;
            case "sku" -> p.sku;
            case "name" -> p.name;
            case "manufacturer" -> "" + p.brand;
            default -> throw new Fault(102, "Invalid filter attribute: " + key);
        };
    }

    private List<Object> productList(Object[] a) {
        List<Prod> list = filtered(arg(a, 0), arg(a, 2));
        int limit = num(arg(a, 3));
        if (limit <= 0) limit = 10;
        int page = Math.max(1, num(arg(a, 4)));
        Map<?, ?> sort = map(arg(a, 5));
        String attr = str(sort.get("attribute"));
        Comparator<Prod> cmp = attr.equals("price") ? Comparator.comparingDouble(this::finalPrice)
                : attr.equals("name") ? Comparator.comparing((Prod p) -> p.name, String.CASE_INSENSITIVE_ORDER)
                : Comparator.comparingInt((Prod p) -> p.id);
        list.sort(str(sort.get("orderby")).equalsIgnoreCase("desc") ? cmp.reversed() : cmp);
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * limit; i < list.size() && i < page * limit; i++) out.add(listItem(list.get(i)));
        return out;
    }

    private Map<String, Object> listItem(Prod p) {
        Brand b = brands.get(p.brand);
        return m("product_id", "" + p.id, "sku", p.sku, "name", p.name, "set", 4, "type", p.type,
                "category_ids", categoryIds(p), "website_ids", List.of(1), "price", p.price, "special_price", p.special,
                "special_from_date", p.from, "special_to_date", p.to, "image", image(p, "", 1), "small_image", image(p, "small/", 1),
                "stock_qty", p.stock, "max_sale_qty", p.max, "min_sale_qty", 1.0, "is_in_stock", inStock(p),
                "manufacturer", b == null ? null : m("id", b.id, "name", b.name),
                "status", p.status, "visibility", p.vis, "em_hot", p.hot);
    }

    private Map<String, Object> productInfo(Prod p) {
        Brand b = brands.get(p.brand);
        boolean conf = p.type.equals("configurable");
        return m("product_id", "" + p.id, "sku", p.sku, "set", 4, "type", p.type, "type_id", p.type,
                "categories", categoryIds(p), "websites", List.of(1), "manufacturer_id", b == null ? null : b.id,
                "manufacturer_name", b == null ? null : b.name, "name", p.name, "description", p.desc,
                "short_description", p.desc.replaceAll("<[^>]*>", ""), "weight", p.w,
                "act_dimension_width", p.dim[0], "act_dimension_height", p.dim[1], "act_dimension_depth", p.dim[2],
                "status", p.status, "visibility", p.vis, "em_hot", p.hot, "required_options", conf ? 1 : 0, "has_options", conf ? 1 : 0,
                "price", p.price, "special_price", p.special, "special_from_date", p.from, "special_to_date", p.to,
                "is_in_stock", inStock(p), "stock_qty", p.stock, "max_sale_qty", p.max, "min_sale_qty", 1.0);
    }

    private List<Object> associated(Prod parent) {
        List<Object> out = new ArrayList<>();
        for (Prod p : prods.values()) {
            if (p.parent == parent.id) {
                out.add(m("id", "" + p.id, "product_id", "" + p.id, "type", p.type, "sku", p.sku, "name", p.name, "size", p.size,
                        "is_in_stock", inStock(p), "stock_qty", p.stock, "max_sale_qty", p.max, "min_sale_qty", 1.0));
            }
        }
        return out;
    }

    private List<Object> images(Prod p) {
        Prod q = parentOf(p);
        List<Object> out = new ArrayList<>();
        for (int n = 1; n <= q.imgs; n++) {
            out.add(m("image", image(q, "", n), "small_image", image(q, "small/", n), "thumbnail", image(q, "thumb/", n)));
        }
        return out;
    }

    private String image(Prod p, String kind, int n) {
        return base + "media/catalog/product/" + kind + parentOf(p).sku.toLowerCase() + "-" + n + ".png";
    }

    private Prod parentOf(Prod p) {
        return p.parent != 0 ? prods.get(p.parent) : p;
    }

    private Map<String, Object> parentMap(Prod p) {
        Prod q = parentOf(p);
        return m("id", "" + q.id, "sku", q.sku, "name", q.name);
    }

    private boolean inStock(Prod p) {
        if (p.type.equals("configurable")) return prods.values().stream().anyMatch(k -> k.parent == p.id && k.stock > 0);
        return p.stock > 0;
    }

    private double finalPrice(Prod p) {
        String now = now();
        boolean valid = p.special != null && (p.from == null || p.from.compareTo(now) <= 0) && (p.to == null || p.to.compareTo(now) >= 0);
        return valid ? p.special : p.price;
    }

    private Map<String, Object> productListInfo(Object[] a) {
        List<Prod> list = filtered(arg(a, 0), arg(a, 1));
        Cat parent = str(arg(a, 1)).isBlank() ? cats.values().stream().filter(c -> c.parent == 1).findFirst().get() : cat(arg(a, 1));
        List<Object> categories = new ArrayList<>();
        for (Cat k : cats.values()) {
            if (k.parent != parent.id || k.active != 1) continue;
            Set<Integer> ids = subtree(k);
            if (list.stream().anyMatch(p -> categoryIds(p).stream().anyMatch(ids::contains))) categories.add(m("id", k.id, "name", k.name));
        }
        List<Object> makers = new ArrayList<>();
        for (Brand b : brands.values()) {
            if (list.stream().anyMatch(p -> p.brand == b.id)) makers.add(m("id", b.id, "name", b.name));
        }
        return m("categories", categories, "manufacturer", makers);
    }

    private Map<String, Object> slideshow() {
        return m("slideshow_baseurl", base + "media/slideshow/",
                "images", s.slides.stream().map(x -> m("url", x.url, "link", x.link)).toList());
    }

    private List<Object> brandGallery() {
        List<Object> out = new ArrayList<>();
        for (Brand b : brands.values()) {
            out.add(m("id", b.cat, "name", b.name, "is_active", 1, "include_in_menu", 1,
                    "image", base + "media/brand/" + b.name.toLowerCase().replace(' ', '-') + ".png"));
        }
        return out;
    }

    // ---- reviews ----

    private List<Review> reviewsOf(Prod p) {
        return s.reviews.stream().filter(r -> r.sku.equals(p.sku)).toList();
    }

    private Map<String, Object> reviewInfo(Prod p) {
        List<Review> list = reviewsOf(p);
        double avg = list.stream().filter(r -> r.vote > 0).mapToInt(r -> r.vote * 20).average().orElse(0);
        return m("rating_summary", (int) Math.round(avg), "reviews_count", list.size());
    }

    private List<Object> reviewList(Prod p) {
        return reviewsOf(p).stream().map(r -> (Object) m("nickname", r.nick, "title", r.title, "detail", r.detail,
                "vote_percent", r.vote > 0 ? "" + r.vote * 20 : "")).toList();
    }

    private boolean reviewCreate(Object[] a) {
        Prod p = bySku(arg(a, 0));
        Map<?, ?> d = map(arg(a, 2));
        Review r = new Review();
        r.sku = p.sku;
        r.nick = num(arg(a, 1)) == 0 ? "Tamu" : customer(arg(a, 1)).firstname;
        r.title = str(d.get("title")).trim();
        r.detail = str(d.get("message")).trim();
        r.vote = Math.max(0, Math.min(5, num(d.get("vote_value"))));
        if (r.title.isEmpty() || r.detail.isEmpty()) throw new Fault(102, "Judul dan ulasan wajib diisi.");
        s.reviews.add(r);
        return true;
    }

    // ---- customers ----

    private String customerCreate(Map<?, ?> d) {
        for (String key : new String[]{"email", "firstname", "lastname", "password"}) {
            if (str(d.get(key)).isBlank()) throw new Fault(102, "Required field is empty: " + key);
        }
        String email = str(d.get("email")).trim();
        if (customers.values().stream().anyMatch(c -> c.email.equalsIgnoreCase(email))) {
            throw new Fault(102, "Customer email already exists");
        }
        Customer c = new Customer();
        c.id = ++lastCustomer;
        c.email = email;
        c.password = str(d.get("password"));
        c.firstname = str(d.get("firstname"));
        c.lastname = str(d.get("lastname"));
        c.gender = str(d.get("gender"));
        c.dob = str(d.get("dob"));
        customers.put(c.id, c);
        return "" + c.id;
    }

    private String login(String email, String password) {
        for (Customer c : customers.values()) {
            if (c.email.equalsIgnoreCase(email.trim()) && c.password.equals(password)) return "" + c.id;
        }
        throw new Fault(102, "Invalid login or password.");
    }

    private Map<String, Object> addressOut(Address a) {
        return m("customer_address_id", a.id, "created_at", a.created, "updated_at", a.updated,
                "is_default_billing", a.def_billing, "is_default_shipping", a.def_shipping, "firstname", a.firstname,
                "lastname", a.lastname, "street", a.street, "city", a.city, "region", a.region, "region_id", a.region_id,
                "postcode", a.postcode, "telephone", a.telephone, "country_id", a.country_id);
    }

    private void apply(Address a, Map<?, ?> d) {
        for (Map.Entry<?, ?> e : d.entrySet()) {
            String v = str(e.getValue());
            switch (str(e.getKey())) {
                case "firstname" -> a.firstname = v;
                case "lastname" -> a.lastname = v;
                case "street" -> a.street = String.join("\n", Arrays.stream(arr(e.getValue())).map(Shop::str).toList());
                case "city" -> a.city = v;
                case "region" -> a.region = v;
                case "region_id" -> a.region_id = num(v);
                case "postcode" -> a.postcode = v;
                case "telephone" -> a.telephone = v;
                case "country_id" -> a.country_id = v;
                case "is_default_billing" -> a.def_billing = bool(e.getValue());
                case "is_default_shipping" -> a.def_shipping = bool(e.getValue());
                default -> { }
            }
        }
        if (str(a.region).isBlank()) {
            s.regions.stream().filter(r -> r.id == a.region_id).findFirst().ifPresent(r -> a.region = r.name);
        }
        for (String key : new String[]{"firstname", "lastname", "street", "city", "telephone"}) {
            if (str(addressOut(a).get(key)).isBlank()) throw new Fault(102, "Invalid address data: " + key + " is required");
        }
        a.updated = now();
    }

    private int addressCreate(Customer c, Map<?, ?> d) {
        Address a = new Address();
        apply(a, d);
        a.id = ++lastAddress;
        a.created = a.updated;
        if (c.addresses.isEmpty()) a.def_billing = a.def_shipping = true;
        c.addresses.add(a);
        clearOtherDefaults(c, a);
        return a.id;
    }

    private boolean addressUpdate(Address a, Map<?, ?> d) {
        Address copy = new Gson().fromJson(new Gson().toJson(a), Address.class); // a failed check leaves it unchanged
        apply(copy, d);
        apply(a, d);
        clearOtherDefaults(owner(a), a);
        return true;
    }

    private static void clearOtherDefaults(Customer c, Address a) {
        for (Address o : c.addresses) {
            if (o == a) continue;
            if (a.def_billing) o.def_billing = false;
            if (a.def_shipping) o.def_shipping = false;
        }
    }

    private List<Object> regions(String country) {
        if (!country.equalsIgnoreCase("ID")) return List.of();
        return s.regions.stream().map(r -> (Object) m("region_id", r.id, "code", r.code, "name", r.name)).toList();
    }

    List<String> cities(int regionId) {
        return s.regions.stream().filter(r -> r.id == regionId).findFirst().map(r -> r.cities).orElse(List.of());
    }

    // ---- wishlist and history ----

    private Map<String, Object> wishlist(Customer c) {
        List<Object> products = new ArrayList<>();
        for (Wish w : s.wishlist) {
            if (w.customer != c.id) continue;
            Prod p = prods.get(w.product);
            products.add(m("wishlist_id", w.id, "id", "" + p.id, "sku", p.sku, "name", p.name, "price", finalPrice(p),
                    "stock_qty", p.stock, "max_sale_qty", p.max, "min_sale_qty", 1.0, "parent", parentMap(p),
                    "images", m("image", image(p, "", 1), "small_image", image(p, "small/", 1), "thumbnail", image(p, "thumb/", 1))));
        }
        return m("customer_id", c.id, "products", products);
    }

    private boolean wishlistCreate(Customer c, Prod p) {
        if (s.wishlist.stream().noneMatch(w -> w.customer == c.id && w.product == p.id)) {
            Wish w = new Wish();
            w.id = ++lastWish;
            w.customer = c.id;
            w.product = p.id;
            s.wishlist.add(w);
        }
        return true;
    }

    private boolean wishlistDelete(int id) {
        if (!s.wishlist.removeIf(w -> w.id == id)) throw new Fault(102, "Wishlist item not exists.");
        return true;
    }

    private List<Object> history(Customer c) {
        Map<Integer, Object> out = new LinkedHashMap<>();
        for (Order o : orders) {
            if (o.q.customer != c.id) continue;
            for (Item i : o.q.items.values()) {
                out.putIfAbsent(i.p.id, m("id", "" + i.p.id, "sku", i.p.sku, "name", i.p.name, "parent", parentMap(i.p)));
            }
        }
        return new ArrayList<>(out.values());
    }

    // ---- quotes ----

    private int quoteCreate() {
        Quote q = new Quote();
        q.id = ++lastQuote;
        quotes.put(q.id, q);
        return q.id;
    }

    private double price(Item i) {
        return i.price != null ? i.price : finalPrice(i.p);
    }

    /** subtotal, shipping, discount, store credit used, grand total, weight (g). */
    private double[] totals(Quote q) {
        if (q.frozen != null) return q.frozen;
        double sub = 0, weight = 0;
        for (Item i : q.items.values()) {
            sub += price(i) * i.qty;
            weight += i.p.w * i.qty;
        }
        double ship = q.shipMethod == null ? 0 : s.rate * Math.ceil(weight / 1000);
        double disc = q.coupon == null ? 0 : Math.round(sub * coupon(q.coupon).percent / 100);
        double owed = sub + ship - disc;
        double credit = q.credit && q.customer != 0 ? Math.max(0, Math.min(customers.get(q.customer).credit, owed)) : 0;
        return new double[]{sub, ship, disc, credit, owed - credit, weight};
    }

    private Map<String, Object> quoteInfo(Quote q) {
        double[] t = totals(q);
        List<Object> items = new ArrayList<>();
        double qty = 0;
        for (Item i : q.items.values()) {
            qty += i.qty;
            items.add(m("item_id", i.p.id, "product_id", "" + i.p.id, "sku", i.p.sku, "name", i.p.name, "product_type", i.p.type,
                    "qty", number(i.qty), "price", price(i), "row_total", price(i) * i.qty, "weight", i.p.w,
                    "image", image(i.p, "small/", 1)));
        }
        Customer c = customers.get(q.customer);
        return m("quote_id", q.id, "store_id", 1, "is_active", q.active ? 1 : 0, "customer_id", q.customer,
                "customer_email", c == null ? null : c.email, "items_count", items.size(), "items_qty", number(qty), "items", items,
                "shipping_address", addressOut(q.ship, "shipping", t[1]), "billing_address", addressOut(q.bill, "billing", 0),
                "payment", m("method", q.payment), "coupon_code", q.coupon, "shipping_method", q.shipMethod,
                "subtotal", t[0], "customer_balance_amount_used", t[3], "grand_total", t[4]);
    }

    private static Map<String, Object> addressOut(Map<String, Object> a, String type, double shipping) {
        Map<String, Object> out = new HashMap<>();
        for (String key : ADDRESS_KEYS) out.put(key, a == null ? "" : a.get(key));
        out.put("region_id", a == null ? 0 : a.get("region_id"));
        if (a != null) out.put("customer_address_id", a.get("customer_address_id"));
        out.put("address_type", type);
        out.put("shipping_incl_tax", shipping);
        out.put("shipping_amount", shipping);
        return out;
    }

    private List<Object> quoteTotals(Quote q) {
        double[] t = totals(q);
        List<Object> out = new ArrayList<>();
        out.add(m("title", "Subtotal", "amount", t[0]));
        if (q.shipMethod != null) out.add(m("title", "Shipping & Handling (Kurir - TIKI/JNE)", "amount", t[1]));
        if (q.coupon != null) out.add(m("title", "Discount", "amount", 0 - t[2]));
        out.add(m("title", "Kredit Tersimpan", "amount", 0 - t[3]));
        out.add(m("title", "Gift Cards", "amount", 0.0));
        out.add(m("title", "Grand Total", "amount", t[4]));
        return out;
    }

    private void checkQty(Prod p, double qty) {
        if (p.type.equals("configurable")) throw new Fault(1022, "Please specify the product's option(s): " + p.sku);
        if (p.status != 1) throw new Fault(1022, "Product is disabled: " + p.sku);
        if (qty <= 0) throw new Fault(1022, "Invalid quantity for " + p.sku);
        if (qty > p.stock) throw new Fault(1022, "The requested quantity for \"" + p.name + "\" is not available.");
        if (p.max > 0 && qty > p.max) throw new Fault(1022, "The maximum quantity allowed for purchase of \"" + p.name + "\" is " + (int) p.max + ".");
    }

    private boolean productsAdd(Quote q, Object[] list) {
        Map<Integer, Double> add = new LinkedHashMap<>();
        for (Object o : list) {
            Map<?, ?> d = map(o);
            Prod p = prod(d.get("product_id"));
            double qty = d.containsKey("qty") ? dbl(d.get("qty")) : 1;
            Item had = q.items.get(p.id);
            double total = add.getOrDefault(p.id, had == null ? 0 : had.qty) + qty;
            checkQty(p, total);
            add.put(p.id, total);
        }
        add.forEach((id, qty) -> {
            Item i = q.items.computeIfAbsent(id, k -> new Item());
            i.p = prods.get(id);
            i.qty = qty;
        });
        return true;
    }

    private boolean productsRemove(Quote q, Object[] list) {
        for (Object o : list) q.items.remove(prod(map(o).get("product_id")).id);
        return true;
    }

    private boolean setPrices(Quote q, Object[] list) {
        for (Object o : list) {
            Map<?, ?> d = map(o);
            Prod p = bySku(d.get("sku"));
            Item i = q.items.get(p.id);
            if (i != null && d.containsKey("price")) i.price = dbl(d.get("price"));
        }
        return true;
    }

    private boolean quoteCustomer(Quote q, Map<?, ?> d) {
        if (!str(d.get("mode")).equals("customer")) throw new Fault(1042, "Customer mode is unknown or not supported.");
        q.customer = customer(d.get("customer_id")).id;
        return true;
    }

    private boolean quoteAddresses(Quote q, Object[] list) {
        for (Object o : list) {
            Map<?, ?> d = map(o);
            Address a;
            if (num(d.get("address_id")) > 0) {
                a = address(d.get("address_id"));
                if (q.customer != 0 && owner(a).id != q.customer) throw new Fault(1052, "Address does not belong to the customer.");
            } else {
                a = new Address();
                apply(a, d);
            }
            Customer c = customers.get(q.customer != 0 ? q.customer : a.id > 0 ? owner(a).id : 0);
            Map<String, Object> out = m("firstname", a.firstname, "lastname", a.lastname, "street", a.street, "city", a.city,
                    "region", a.region, "region_id", a.region_id, "postcode", a.postcode, "telephone", a.telephone,
                    "country_id", a.country_id, "email", c == null ? str(d.get("email")) : c.email,
                    "customer_address_id", a.id > 0 ? a.id : null);
            switch (str(d.get("mode"))) {
                case "shipping" -> q.ship = out;
                case "billing" -> q.bill = out;
                default -> throw new Fault(1051, "Customer address mode is unknown.");
            }
        }
        return true;
    }

    private boolean shippingMethod(Quote q, String code) {
        if (q.ship == null) throw new Fault(1062, "Shipping address is not set.");
        if (!code.equals(SHIPPING_METHOD)) throw new Fault(1063, "Shipping method is not available: " + code);
        q.shipMethod = code;
        return true;
    }

    private boolean paymentMethod(Quote q, String code) {
        if (s.payments.stream().noneMatch(p -> p.code.equals(code))) throw new Fault(1071, "Payment method is not available: " + code);
        q.payment = code;
        return true;
    }

    private Coupon coupon(String code) {
        return s.coupons.stream().filter(c -> c.code.equalsIgnoreCase(code.trim())).findFirst()
                .orElseThrow(() -> new Fault(1083, "Kode kupon \"" + code + "\" tidak valid."));
    }

    private boolean couponAdd(Quote q, String code) {
        if (q.items.isEmpty()) throw new Fault(1081, "Quote does not contain products.");
        q.coupon = coupon(code).code;
        return true;
    }

    private boolean credit(Quote q, boolean use) {
        if (use && q.customer == 0) throw new Fault(1041, "Customer is not set.");
        q.credit = use;
        return true;
    }

    private String order(Quote q) {
        if (q.items.isEmpty()) throw new Fault(1001, "Quote does not contain products.");
        if (q.customer == 0) throw new Fault(1041, "Customer is not set.");
        if (q.ship == null || q.bill == null) throw new Fault(1062, "Shipping or billing address is not set.");
        if (q.shipMethod == null) throw new Fault(1063, "Shipping method is not set.");
        if (q.payment == null) throw new Fault(1071, "Payment method is not set.");
        for (Item i : q.items.values()) checkQty(i.p, i.qty);
        for (Item i : q.items.values()) {
            i.price = price(i);
            i.p.stock -= i.qty;
        }
        q.frozen = totals(q);
        customers.get(q.customer).credit -= q.frozen[3];
        q.active = false;
        Order o = new Order();
        o.id = ++lastOrder;
        o.inc = "" + nextInc++;
        o.created = o.updated = now();
        o.status = "pending";
        o.q = q;
        orders.add(o);
        return o.inc;
    }

    // ---- orders ----

    private List<Object> orderList(Map<?, ?> filter) {
        Object v = filter.get("customer_id");
        if (v instanceof Map<?, ?> cm) v = cm.values().stream().findFirst().orElse(null);
        List<Object> out = new ArrayList<>();
        for (Order o : orders) if (v == null || o.q.customer == num(v)) out.add(orderOut(o));
        return out;
    }

    private Order orderByInc(String inc) {
        return orders.stream().filter(o -> o.inc.equals(inc.trim())).findFirst()
                .orElseThrow(() -> new Fault(100, "Requested order not exists."));
    }

    private Map<String, Object> orderOut(Order o) {
        double[] t = o.q.frozen;
        Customer c = customers.get(o.q.customer);
        return m("order_id", o.id, "increment_id", o.inc, "quote_id", o.q.id, "customer_id", c.id, "created_at", o.created,
                "updated_at", o.updated, "status", o.status, "shipping_description", "Kurir - TIKI/JNE",
                "subtotal", t[0], "shipping_amount", t[1], "discount_amount", 0 - t[2], "customer_balance_amount", t[3],
                "grand_total", t[4], "weight", t[5], "total_item_count", (double) o.q.items.size(), "order_currency_code", "IDR",
                "customer_email", c.email, "customer_firstname", c.firstname, "customer_lastname", c.lastname,
                "customer_gender", c.gender, "customer_dob", c.dob, "telephone", o.q.bill.get("telephone"),
                "billing_name", o.q.bill.get("firstname") + " " + o.q.bill.get("lastname"),
                "shipping_name", o.q.ship.get("firstname") + " " + o.q.ship.get("lastname"));
    }

    private Map<String, Object> orderInfo(Order o) {
        Map<String, Object> out = orderOut(o);
        List<Object> items = new ArrayList<>();
        for (Item i : o.q.items.values()) {
            items.add(m("item_id", i.p.id, "product_id", i.p.id, "sku", i.p.sku, "name", i.p.name, "product_type", i.p.type,
                    "price", i.price, "qty_ordered", i.qty, "row_total", i.price * i.qty, "parent", parentMap(i.p)));
        }
        out.put("items", items);
        out.put("payment", m("method", o.q.payment));
        out.put("shipping_address", addressOut(o.q.ship, "shipping", o.q.frozen[1]));
        out.put("billing_address", addressOut(o.q.bill, "billing", 0));
        return out;
    }

    // ---- lookups (an unknown id is a fault) ----

    private Cat cat(Object id) {
        Cat c = cats.get(num(id));
        if (c == null) throw new Fault(102, "Category not exists.");
        return c;
    }

    private Prod prod(Object id) {
        Prod p = prods.get(num(id));
        if (p == null && !str(id).matches("\\d+")) return bySku(id);
        if (p == null) throw new Fault(101, "Product not exists.");
        return p;
    }

    private Prod bySku(Object sku) {
        return prods.values().stream().filter(p -> p.sku.equalsIgnoreCase(str(sku).trim())).findFirst()
                .orElseThrow(() -> new Fault(101, "Product not exists."));
    }

    private Customer customer(Object id) {
        Customer c = customers.get(num(id));
        if (c == null) throw new Fault(102, "Customer not exists.");
        return c;
    }

    private Address address(Object id) {
        for (Customer c : customers.values()) {
            for (Address a : c.addresses) if (a.id == num(id)) return a;
        }
        throw new Fault(102, "Address not exists.");
    }

    private Customer owner(Address a) {
        return customers.values().stream().filter(c -> c.addresses.contains(a)).findFirst().get();
    }

    private Quote quote(Object id) {
        Quote q = quotes.get(num(id));
        if (q == null) throw new Fault(1002, "Can not make operation because quote is not exists.");
        return q;
    }

    private Quote open(Object id) {
        Quote q = quote(id);
        if (!q.active) throw new Fault(1003, "Can not make operation because quote is not active.");
        return q;
    }

    // ---- value helpers ----

    /** A struct; a null value leaves its key out (XML-RPC has no nil). */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    static Object arg(Object[] a, int i) {
        return a != null && i < a.length ? a[i] : null;
    }

    static String str(Object o) {
        if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return "" + d.longValue();
        return o == null ? "" : o.toString();
    }

    static int num(Object o) {
        try {
            return (int) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double dbl(Object o) {
        try {
            return Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(Object o) {
        return o instanceof Boolean b ? b : str(o).equals("1") || str(o).equalsIgnoreCase("true");
    }

    private static Object number(double d) {
        return d == Math.rint(d) ? (Object) (int) d : (Object) d;
    }

    /** A struct argument, also when it arrives wrapped in an array. */
    static Map<?, ?> map(Object o) {
        if (o instanceof Object[] a && a.length > 0) o = a[0];
        if (o instanceof List<?> l && !l.isEmpty()) o = l.get(0);
        return o instanceof Map<?, ?> m ? m : Map.of();
    }

    static Object[] arr(Object o) {
        if (o instanceof Object[] a) return a;
        if (o instanceof List<?> l) return l.toArray();
        return o == null || "".equals(o) ? new Object[0] : new Object[]{o};
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
