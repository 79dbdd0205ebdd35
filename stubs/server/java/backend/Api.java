/*
 * Part of the stand-in for the app's REST backend, which cannot be had here (see BackendServer).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The endpoints and the in-memory state behind them. BackendServer hands in one request at a time.
 * Every answer is a JSON object (or a stored image); errors are thrown as Fail.
 */
final class Api {

  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int code;

    Fail(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  static final class Media {
    final byte[] data;
    final String type;

    Media(byte[] data, String type) {
      this.data = data;
      this.type = type.isEmpty() || type.equals("application/octet-stream") ? "image/jpeg" : type;
    }
  }

  static final class User {
    String id, email = "", password = "", name = "", accountType = "", facebookId = "";
    final Map<String, String> prefs = new LinkedHashMap<>();
    final Set<String> followers = new LinkedHashSet<>(), following = new LinkedHashSet<>(), pushTokens = new LinkedHashSet<>();
    final List<Notice> notices = new ArrayList<>();
  }

  static final class Place {
    String id, name = "", phone = "", website = "", street1 = "", city = "", state = "", zip = "", categoryId = "", managerId = "";
    double lat, lng;
    final Set<String> followers = new LinkedHashSet<>();
  }

  static final class Post {
    String id, userId, placeId, categoryId, description;
    boolean isPublic, finalized;
    /** Creation time, then finalize time; order sorts the feeds (newest first). */
    long created, order;
    /** Indexes of the images whose original was uploaded. */
    final TreeSet<Integer> images = new TreeSet<>();
    final Set<String> envies = new LinkedHashSet<>(), likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>(),
        flags = new LinkedHashSet<>();
    final List<Comment> comments = new ArrayList<>();
  }

  static final class Comment {
    String id, userId, text;
    long created;
  }

  static final class Folder {
    String id, ownerId, name, note = "";
    final List<String> posts = new ArrayList<>();
  }

  static final class Notice {
    String id, title, body, action, icon, preview;
    long created;
    boolean read;
  }

  /** Shapes of the seed file backend/seed.json: categories, nearby places (Google-like), locations. */
  static final class Category {
    String id, name, parentId;
  }

  static final class Nearby {
    String place_id, name, vicinity, website;
    double lat, lng;
  }

  static final class Location {
    String label;
    double latitude, longitude;
  }

  static final class Seed {
    List<Category> categories;
    List<Nearby> places;
    List<Location> locations;
  }

  /** Page size of feeds/mine, whose offset is a page index. */
  private static final int PAGE = 10;
  /** Square sizes the app uploads besides each original. */
  private static final Map<String, Integer> VARIATIONS = new LinkedHashMap<>();

  static {
    VARIATIONS.put("thumb", 150);
    VARIATIONS.put("medium", 640);
  }

  private final String base;
  private final Consumer<String> log;
  private final SecureRandom random = new SecureRandom();
  private final Seed seed;
  private int seq;
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, String> resetCodes = new HashMap<>();
  private final Map<String, Place> places = new LinkedHashMap<>();
  private final Map<String, Post> posts = new LinkedHashMap<>();
  private final Map<String, Folder> folders = new LinkedHashMap<>();
  private final Map<String, Media> media = new HashMap<>();
  private final Map<String, Category> categories = new LinkedHashMap<>();

  Api(String origin, Consumer<String> log) {
    this.base = origin + "/dev/";
    this.log = log;
    try (Reader in = new InputStreamReader(Api.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)) {
      seed = new Gson().fromJson(in, Seed.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (Category c : seed.categories) {
      categories.put(c.id, c);
    }
  }

  Object handle(Request r) {
    if (r.method.equals("GET") && r.path.contains("/media/")) {
      Media m = media.get(r.path);
      if (m == null) {
        throw new Fail(404, "No such file");
      }
      return m;
    }
    if (is(r, "POST", "accounts")) return login(r);
    if (is(r, "POST", "accounts/register")) return register(r);
    if (is(r, "POST", "accounts/initpasswordreset")) return initReset(r);
    if (is(r, "POST", "accounts/resetpassword")) return resetPassword(r);

    User me = users.get(tokens.get(r.token == null ? "" : r.token));
    if (me == null) {
      throw new Fail(401, "Please sign in");
    }
    if (is(r, "GET", "accounts/me")) return account(me);
    if (is(r, "PUT", "accounts/me")) return settings(r, me);
    if (is(r, "POST", "accounts/me/media/profile/original")) return picture(r, me);

    if (is(r, "GET", "profiles/*")) return profile(me, findUser(me, r.arg(0)));
    if (is(r, "GET", "profiles/*/followers")) return obj("followers", users(findUser(me, r.arg(0)).followers));
    if (is(r, "GET", "profiles/*/following")) return obj("following", users(findUser(me, r.arg(0)).following));
    if (is(r, "POST", "follow/users/*")) return follow(me, findUser(me, r.arg(0)), true);
    if (is(r, "DELETE", "follow/users/*")) return follow(me, findUser(me, r.arg(0)), false);
    if (is(r, "POST", "follow/places/*")) return followPlace(me, findPlace(r.arg(0)), true);
    if (is(r, "DELETE", "follow/places/*")) return followPlace(me, findPlace(r.arg(0)), false);

    if (is(r, "POST", "posts")) return createPost(r, me);
    if (is(r, "POST", "posts/*/media/*/*")) return upload(r, own(me, r.arg(0)));
    if (is(r, "POST", "posts/*/finalize")) return finalizePost(own(me, r.arg(0)));
    if (is(r, "GET", "posts/*")) return obj("post", item(visible(me, r.arg(0)), me));
    if (is(r, "DELETE", "posts/*")) return deletePost(r, own(me, r.arg(0)));
    if (is(r, "POST", "posts/*/flag")) return flag(me, visible(me, r.arg(0)));
    if (is(r, "GET", "posts/*/comments")) return comments(visible(me, r.arg(0)));
    if (is(r, "POST", "posts/*/comments")) return comment(r, me, visible(me, r.arg(0)));
    if (is(r, "GET", "posts/*/users/envy")) return obj("users", users(visible(me, r.arg(0)).envies));

    if (is(r, "GET", "feeds/mine")) return home(r, me);
    if (is(r, "GET", "feeds/popular")) return popular(me);
    if (is(r, "GET", "feeds/search")) return search(r, me);
    if (is(r, "GET", "feeds/users/*")) {
      User u = findUser(me, r.arg(0));
      return feed(r, me, p -> p.userId.equals(u.id));
    }
    if (is(r, "GET", "feeds/places/*")) {
      Place pl = findPlace(r.arg(0));
      return feed(r, me, p -> p.placeId.equals(pl.id));
    }
    if (is(r, "GET", "categories/search")) return searchCategories(r);
    if (is(r, "GET", "feeds/categories/*") || is(r, "GET", "categories/*")) {
      Category c = findCategory(r.arg(0));
      return feed(r, me, p -> lineage(p.categoryId).contains(c));
    }

    if (is(r, "POST", "save/*/envy")) return envy(me, visible(me, r.arg(0)), true);
    if (is(r, "POST", "save/*/disenvy")) return envy(me, visible(me, r.arg(0)), false);
    if (is(r, "POST", "save/*/like")) return like(me, visible(me, r.arg(0)), true);
    if (is(r, "POST", "save/*/dislike")) return like(me, visible(me, r.arg(0)), false);
    if (is(r, "GET", "save/folders")) return folderList(me);
    if (is(r, "GET", "save/folders/*")) return folder(me, ownFolder(me, r.arg(0)));
    if (is(r, "DELETE", "save/folders/*")) {
      folders.remove(ownFolder(me, r.arg(0)).id);
      return ok();
    }
    if (is(r, "GET", "save/folders/*/note")) return obj("note", ownFolder(me, r.arg(0)).note);
    if (is(r, "PUT", "save/folders/*/note")) return note(r, ownFolder(me, r.arg(0)));
    if (is(r, "POST", "save/*")) return save(r, me, visible(me, r.arg(0)));

    if (is(r, "GET", "notifications")) return notifications(me);
    if (is(r, "POST", "notifications/readall")) {
      me.notices.forEach(n -> n.read = true);
      return ok();
    }
    if (is(r, "POST", "notifications/tokens")) return pushToken(r, me);
    if (is(r, "DELETE", "notifications/*")) {
      String id = r.arg(0);
      if (!me.notices.removeIf(n -> n.id.equals(id))) {
        throw new Fail(404, "No such notification");
      }
      return ok();
    }

    if (is(r, "GET", "places/search")) return searchPlaces(r, me);
    if (is(r, "POST", "places")) return createPlace(r, me);
    if (is(r, "GET", "places/findNew")) return nearby(r);
    if (is(r, "GET", "places/findNew/*")) return nearbyDetails(r.arg(0));
    if (is(r, "GET", "places/*")) {
      Place pl = findPlace(r.arg(0));
      return obj("place", placeJson(pl, me), "iFollow", pl.followers.contains(me.id), "iManage", me.id.equals(pl.managerId));
    }
    if (is(r, "GET", "locations/search")) return searchLocations(r);
    if (is(r, "POST", "links/appinvite")) return invite(r, me);
    throw new Fail(404, "No such endpoint: " + r.method + " " + r.path);
  }

  // ---- accounts

  private Object login(Request r) {
    User u;
    if (r.p("provider").equals("facebook")) {
      String pid = r.p("providerId");
      if (pid.isEmpty()) {
        throw new Fail(400, "providerId is missing");
      }
      u = users.values().stream().filter(x -> x.facebookId.equals(pid)).findFirst().orElse(null);
      if (u == null) {
        u = newUser("", "", "Facebook user", "", "Personal");
        u.facebookId = pid;
        log.accept("facebook account " + u.id + " created for providerId " + pid);
      }
    } else {
      u = byEmail(r.p("email"));
      if (u == null || u.password.isEmpty() || !u.password.equals(r.p("password"))) {
        throw new Fail(401, "Invalid login credentials");
      }
    }
    return obj("success", true, "token", token(u));
  }

  private Object register(Request r) {
    String email = r.p("email").trim();
    if (email.isEmpty() || r.p("password").isEmpty()) {
      throw new Fail(400, "Email and password are required");
    }
    if (byEmail(email) != null) {
      throw new Fail(409, "An account with this email already exists");
    }
    User u = newUser(email, r.p("password"), r.p("name").trim(), r.p("gender"), r.p("accountType"));
    return obj("success", true, "token", token(u));
  }

  private Object initReset(Request r) {
    User u = byEmail(r.p("email"));
    if (u == null) {
      throw new Fail(404, "No account with this email");
    }
    String code = String.format("%06d", random.nextInt(1000000));
    resetCodes.put(u.id, code);
    // A stand-in cannot send mail: the code goes to the log (BackendServer.resetCode reads it).
    log.accept(BackendServer.RESET_LINE + r.p("email").trim() + ": " + code);
    return obj("success", true, "message", "A reset code was sent to " + u.email);
  }

  private Object resetPassword(Request r) {
    User u = byEmail(r.p("email"));
    if (u == null || !r.p("code").trim().equals(resetCodes.get(u.id))) {
      throw new Fail(400, "The reset code is not valid");
    }
    if (r.p("password").isEmpty()) {
      throw new Fail(400, "The new password is empty");
    }
    u.password = r.p("password");
    resetCodes.remove(u.id);
    return obj("success", true, "message", "Your password was changed");
  }

  private JsonObject account(User me) {
    JsonObject prefs = new JsonObject();
    me.prefs.forEach(prefs::addProperty);
    return obj("id", me.id, "email", me.email, "displayName", me.name, "name", me.name,
        "accountType", me.accountType, "profileImageUrl", pic(me), "preferences", prefs);
  }

  /** Applies {"settings":[{"name","value"}]}: name, email, password; anything else is a preference. */
  private Object settings(Request r, User me) {
    JsonElement list = r.json.get("settings");
    if (list == null || !list.isJsonArray()) {
      throw new Fail(400, "settings are missing");
    }
    Map<String, String> s = new LinkedHashMap<>();
    for (JsonElement e : list.getAsJsonArray()) {
      JsonElement v = e.getAsJsonObject().get("value");
      s.put(e.getAsJsonObject().get("name").getAsString(), v == null || v.isJsonNull() ? "" : v.getAsString());
    }
    if (s.containsKey("email")) {
      User other = byEmail(s.get("email"));
      if (s.get("email").trim().isEmpty() || (other != null && other != me)) {
        throw new Fail(409, "This email cannot be used");
      }
    }
    s.forEach((k, v) -> {
      if (k.equals("name")) me.name = v.trim();
      else if (k.equals("email")) me.email = v.trim();
      else if (k.equals("password")) me.password = v;
      else me.prefs.put(k, v);
    });
    return ok();
  }

  private Object picture(Request r, User me) {
    if (r.file == null) {
      throw new Fail(400, "file is missing");
    }
    media.put("accounts/" + me.id + "/media/profile/original", new Media(r.file, r.fileType));
    return obj("success", true, "profileImageUrl", pic(me));
  }

  private User newUser(String email, String password, String name, String gender, String accountType) {
    User u = new User();
    u.id = next("u");
    u.email = email;
    u.password = password;
    u.name = name;
    u.accountType = accountType;
    u.prefs.put("gender", gender);
    users.put(u.id, u);
    return u;
  }

  private String token(User u) {
    String t = UUID.randomUUID().toString();
    tokens.put(t, u.id);
    return t;
  }

  private User byEmail(String email) {
    String e = email.trim();
    return e.isEmpty() ? null : users.values().stream().filter(u -> u.email.equalsIgnoreCase(e)).findFirst().orElse(null);
  }

  // ---- profiles and follows

  private Object profile(User me, User u) {
    JsonObject p = userJson(u);
    List<Post> theirs = list(me, x -> x.userId.equals(u.id));
    JsonArray f = new JsonArray();
    f.add(obj("id", "posts", "name", "Posts", "backgroundImageUrl", theirs.isEmpty() ? "" : image(theirs.get(0)),
        "feedUrl", base + "feeds/users/" + u.id));
    if (u == me) {
      f.add(obj("id", "envybox", "name", "Envy Boxes", "backgroundImageUrl", "", "feedUrl", base + "save/folders"));
    }
    p.add("folders", f);
    return obj("profile", p, "iFollow", me.following.contains(u.id));
  }

  private Object follow(User me, User u, boolean on) {
    if (u == me) {
      throw new Fail(400, "You cannot follow yourself");
    }
    if (!on) {
      me.following.remove(u.id);
      u.followers.remove(me.id);
    } else if (me.following.add(u.id)) {
      u.followers.add(me.id);
      notify(u, me, "New follower", me.name + " started following you.", "envy://users/" + me.id, "");
    }
    return obj("success", true, "iFollow", on);
  }

  private Object followPlace(User me, Place pl, boolean on) {
    if (on) {
      if (pl.followers.add(me.id)) {
        notify(users.get(pl.managerId), me, "New follower", me.name + " started following " + pl.name + ".",
            "envy://place/" + pl.id, "");
      }
    } else {
      pl.followers.remove(me.id);
    }
    return obj("success", true, "iFollow", on);
  }

  private User findUser(User me, String id) {
    User u = id.equals("me") ? me : users.get(id);
    if (u == null) {
      throw new Fail(404, "No such user");
    }
    return u;
  }

  // ---- posts and comments

  private Object createPost(Request r, User me) {
    Category c = findCategory(r.p("categoryId"));
    Place pl = findPlace(r.p("placeId"));
    Post p = new Post();
    p.id = next("p");
    p.userId = me.id;
    p.placeId = pl.id;
    p.categoryId = c.id;
    p.description = r.p("description");
    p.isPublic = !r.p("public").equals("false");
    p.created = System.currentTimeMillis();
    posts.put(p.id, p);
    JsonArray v = new JsonArray();
    VARIATIONS.forEach((key, width) -> v.add(obj("key", key, "width", width)));
    return obj("success", true, "id", p.id, "fileUploadEndpoint", base + "posts/" + p.id + "/media", "variations", v);
  }

  /** {fileUploadEndpoint}/{i}/{original or variation key}, multipart part "file". */
  private Object upload(Request r, Post p) {
    String key = r.arg(2);
    if (!r.arg(1).matches("\\d{1,2}")) {
      throw new Fail(400, "Bad image index");
    }
    if (!key.equals("original") && !VARIATIONS.containsKey(key)) {
      throw new Fail(400, "Unknown variation " + key);
    }
    if (r.file == null) {
      throw new Fail(400, "file is missing");
    }
    int i = Integer.parseInt(r.arg(1));
    String path = "posts/" + p.id + "/media/" + i + "/" + key;
    media.put(path, new Media(r.file, r.fileType));
    if (key.equals("original")) {
      p.images.add(i);
    }
    return obj("success", true, "url", base + path);
  }

  private Object finalizePost(Post p) {
    if (p.images.isEmpty()) {
      throw new Fail(400, "Upload at least one image first");
    }
    if (!p.finalized) {
      p.finalized = true;
      p.created = System.currentTimeMillis();
      p.order = ++seq;
      User author = users.get(p.userId);
      Place pl = places.get(p.placeId);
      String said = author.name + " posted at " + pl.name + ".";
      if (p.isPublic) {
        author.followers.forEach(id -> notify(users.get(id), author, "New post", said, "envy://feeds/users/" + author.id,
            p.description));
        pl.followers.forEach(id -> notify(users.get(id), author, "New post", said, "envy://feeds/places/" + pl.id,
            p.description));
      }
      // From no one (no icon): the category feed tells the author the post is in it.
      notify(author, null, "In the feed", "Your post is in " + categories.get(p.categoryId).name + ".",
          "envy://feeds/category/" + p.categoryId, p.description);
    }
    return obj("success", true, "id", p.id);
  }

  private Object deletePost(Request r, Post p) {
    if (!r.p("confirm").equals("true")) {
      throw new Fail(400, "Send confirm=true to delete");
    }
    posts.remove(p.id);
    folders.values().forEach(f -> f.posts.remove(p.id));
    media.keySet().removeIf(k -> k.startsWith("posts/" + p.id + "/"));
    return ok();
  }

  private Object flag(User me, Post p) {
    p.flags.add(me.id);
    log.accept("post " + p.id + " flagged by " + me.id);
    return ok();
  }

  private Object comments(Post p) {
    JsonArray a = new JsonArray();
    for (Comment c : p.comments) {
      a.add(commentJson(c));
    }
    return obj("comments", a);
  }

  private Object comment(Request r, User me, Post p) {
    String text = r.p("comment").trim();
    if (text.isEmpty()) {
      throw new Fail(400, "The comment is empty");
    }
    Comment c = new Comment();
    c.id = next("cm");
    c.userId = me.id;
    c.text = text;
    c.created = System.currentTimeMillis();
    p.comments.add(c);
    notify(users.get(p.userId), me, "New comment", me.name + " commented on your post.",
        "envy://posts/" + p.id + "/comments", text);
    return obj("success", true, "comment", commentJson(c));
  }

  /** Own posts, else 403; missing, 404. */
  private Post own(User me, String id) {
    Post p = posts.get(id);
    if (p == null) {
      throw new Fail(404, "No such post");
    }
    if (!p.userId.equals(me.id)) {
      throw new Fail(403, "Only the author can do this");
    }
    return p;
  }

  private Post visible(User me, String id) {
    Post p = posts.get(id);
    if (p == null || !canSee(me, p)) {
      throw new Fail(404, "No such post");
    }
    return p;
  }

  private static boolean canSee(User me, Post p) {
    return p.finalized && (p.isPublic || p.userId.equals(me.id));
  }

  // ---- feeds and search

  private Object home(Request r, User me) {
    int page = Math.max(0, toInt(r.p("offset")));
    List<Post> all = near(r, me, list(me, p -> !p.dislikes.contains(me.id) && !p.flags.contains(me.id)));
    int from = Math.min(all.size(), page * PAGE);
    return obj("results", items(all.subList(from, Math.min(all.size(), from + PAGE)), me));
  }

  private Object feed(Request r, User me, Predicate<Post> which) {
    return obj("results", items(near(r, me, list(me, which)), me));
  }

  /** Categories, places and users ranked by the envies (then the number) of their posts. */
  private Object popular(User me) {
    List<Post> all = list(me, p -> true);
    JsonArray out = new JsonArray();
    top(out, all, p -> p.categoryId, "categories");
    top(out, all, p -> p.placeId, "places");
    top(out, all, p -> p.userId, "users");
    return obj("results", out);
  }

  private void top(JsonArray out, List<Post> all, Function<Post, String> key, String kind) {
    Map<String, int[]> score = new LinkedHashMap<>();
    for (Post p : all) {
      int[] s = score.computeIfAbsent(key.apply(p), k -> new int[2]);
      s[0] += p.envies.size();
      s[1]++;
    }
    score.entrySet().stream()
        .sorted(Comparator.comparing((Map.Entry<String, int[]> e) -> -e.getValue()[0]).thenComparing(e -> -e.getValue()[1]))
        .limit(10)
        .forEach(e -> out.add(result(kind, e.getKey())));
  }

  /** Users by name; places and categories (with their parents) that have posts near latlng. */
  private Object search(Request r, User me) {
    String q = r.p("q").trim().toLowerCase();
    JsonArray out = new JsonArray();
    if (q.isEmpty()) {
      return obj("results", out);
    }
    Set<String> found = new LinkedHashSet<>();
    for (Post p : near(r, me, list(me, x -> true))) {
      if (places.get(p.placeId).name.toLowerCase().contains(q)) {
        found.add("places/" + p.placeId);
      }
      for (Category c : lineage(p.categoryId)) {
        if (c.name.toLowerCase().contains(q)) {
          found.add("categories/" + c.id);
        }
      }
    }
    for (User u : users.values()) {
      if (u.name.toLowerCase().contains(q)) {
        found.add("users/" + u.id);
      }
    }
    for (String f : found) {
      out.add(result(f.substring(0, f.indexOf('/')), f.substring(f.indexOf('/') + 1)));
    }
    return obj("results", out);
  }

  /** A SearchResult: users open a profile, the rest a results deck of feedUrl. */
  private JsonObject result(String kind, String id) {
    String title = kind.equals("users") ? users.get(id).name
        : kind.equals("places") ? places.get(id).name : categories.get(id).name;
    String action = kind.equals("users") ? "envy://profile/" + id : "envy://feed/" + kind + "/" + id;
    return obj("title", title, "iconRef", kind, "action", action, "feedUrl", base + "feeds/" + kind + "/" + id);
  }

  /** Finalized posts the caller may see, newest first. */
  private List<Post> list(User me, Predicate<Post> which) {
    return posts.values().stream().filter(p -> canSee(me, p) && which.test(p))
        .sorted(Comparator.comparingLong((Post p) -> -p.order)).collect(Collectors.toList());
  }

  /** With a "lat,lng" latlng, keeps posts whose place is within the caller's radius (miles). */
  private List<Post> near(Request r, User me, List<Post> list) {
    double[] at = latLng(r.p("latlng"));
    if (at == null) {
      return list;
    }
    double radius = toDouble(me.prefs.getOrDefault("radius", "50"), 50) * 1609.344;
    return list.stream().filter(p -> {
      Place pl = places.get(p.placeId);
      return distance(at[0], at[1], pl.lat, pl.lng) <= radius;
    }).collect(Collectors.toList());
  }

  private JsonArray items(List<Post> list, User me) {
    JsonArray a = new JsonArray();
    list.forEach(p -> a.add(item(p, me)));
    return a;
  }

  /** The FeedItem shape, the same everywhere; every key is always present. */
  private JsonObject item(Post p, User me) {
    Place pl = places.get(p.placeId);
    Category c = categories.get(p.categoryId);
    JsonArray m = new JsonArray();
    for (int i : p.images) {
      m.add(obj("url", base + "posts/" + p.id + "/media/" + i + "/original"));
    }
    boolean located = pl.lat != 0 || pl.lng != 0;
    return obj(
        "object", obj("id", p.id, "description", p.description, "url", base + "posts/" + p.id,
            "numComments", p.comments.size(), "numEnvies", p.envies.size(), "envyd", p.envies.contains(me.id),
            "media", m, "created", Instant.ofEpochMilli(p.created).toString(), "public", p.isPublic),
        "user", userJson(users.get(p.userId)),
        "place", placeJson(pl, me),
        "category", obj("id", c.id, "name", c.name),
        "features", obj("uber", located, "fare", located),
        "permissions", obj("canDelete", p.userId.equals(me.id)));
  }

  private String image(Post p) {
    return base + "posts/" + p.id + "/media/" + p.images.first() + "/original";
  }

  // ---- saves and folders

  private Object envy(User me, Post p, boolean on) {
    if (!on) {
      p.envies.remove(me.id);
    } else if (p.envies.add(me.id)) {
      notify(users.get(p.userId), me, "New envy", me.name + " envied your post.", "envy://posts/" + p.id, p.description);
    }
    return obj("success", true, "envyd", on, "numEnvies", p.envies.size());
  }

  private Object like(User me, Post p, boolean on) {
    (on ? p.likes : p.dislikes).add(me.id);
    (on ? p.dislikes : p.likes).remove(me.id);
    return ok();
  }

  /** Into an existing folder (folderId) or a new one (folderName); a sent note replaces the folder's. */
  private Object save(Request r, User me, Post p) {
    Folder f;
    if (!r.p("folderId").isEmpty()) {
      f = ownFolder(me, r.p("folderId"));
    } else {
      if (r.p("folderName").trim().isEmpty()) {
        throw new Fail(400, "folderName is missing");
      }
      f = new Folder();
      f.id = next("f");
      f.ownerId = me.id;
      f.name = r.p("folderName").trim();
      folders.put(f.id, f);
    }
    if (r.form.containsKey("note")) {
      f.note = r.p("note");
    }
    if (!f.posts.contains(p.id)) {
      f.posts.add(0, p.id);
    }
    return obj("success", true, "folderId", f.id);
  }

  private Object folderList(User me) {
    JsonArray a = new JsonArray();
    for (Folder f : folders.values()) {
      if (f.ownerId.equals(me.id)) {
        a.add(obj("id", f.id, "name", f.name, "note", f.note, "numPosts", f.posts.size()));
      }
    }
    return obj("folders", a);
  }

  /** Both "posts" and "results" (ProfileFolder reads either). */
  private Object folder(User me, Folder f) {
    JsonArray a = items(f.posts.stream().map(posts::get).filter(p -> p != null && canSee(me, p))
        .collect(Collectors.toList()), me);
    return obj("id", f.id, "name", f.name, "note", f.note, "posts", a, "results", a);
  }

  private Object note(Request r, Folder f) {
    if (r.json.has("note")) {
      f.note = r.j("note");
    }
    if (!r.j("folderName").trim().isEmpty()) {
      f.name = r.j("folderName").trim();
    }
    return obj("success", true, "note", f.note);
  }

  private Folder ownFolder(User me, String id) {
    Folder f = folders.get(id);
    if (f == null || !f.ownerId.equals(me.id)) {
      throw new Fail(404, "No such folder");
    }
    return f;
  }

  // ---- notifications

  private void notify(User to, User from, String title, String body, String action, String preview) {
    if (to == from) {
      return;
    }
    Notice n = new Notice();
    n.id = next("n");
    n.title = title;
    n.body = body;
    n.action = action;
    n.icon = from == null ? "" : pic(from);
    n.preview = preview;
    n.created = System.currentTimeMillis();
    to.notices.add(n);
    log.accept("notification for " + to.id + ": " + body);
  }

  private Object notifications(User me) {
    JsonArray a = new JsonArray();
    for (int i = me.notices.size() - 1; i >= 0; i--) {
      Notice n = me.notices.get(i);
      a.add(obj("id", n.id, "created", Instant.ofEpochMilli(n.created).toString(), "age", age(n.created),
          "read", n.read, "title", n.title, "body", n.body, "action", n.action, "icon", n.icon, "preview", n.preview));
    }
    return obj("notifications", a);
  }

  private Object pushToken(Request r, User me) {
    String t = r.p("token").isEmpty() ? r.p("fcmToken") : r.p("token");
    if (t.isEmpty()) {
      throw new Fail(400, "token is missing");
    }
    me.pushTokens.add(t);
    return ok();
  }

  // ---- places, categories, locations, invites

  private Object searchPlaces(Request r, User me) {
    String q = r.p("q").trim().toLowerCase();
    JsonArray a = new JsonArray();
    places.values().stream().filter(pl -> pl.name.toLowerCase().contains(q)).forEach(pl -> a.add(placeJson(pl, me)));
    return obj("places", a);
  }

  private Object createPlace(Request r, User me) {
    if (r.j("name").trim().isEmpty()) {
      throw new Fail(400, "The name is missing");
    }
    Place pl = new Place();
    pl.id = next("pl");
    pl.name = r.j("name").trim();
    pl.phone = r.j("phone");
    pl.website = r.j("website");
    pl.street1 = r.j("street1");
    pl.city = r.j("city");
    pl.state = r.j("state");
    pl.zip = r.j("zip");
    JsonElement c = r.json.get("coordinates");
    if (c != null && c.isJsonObject()) {
      pl.lat = c.getAsJsonObject().get("latitude").getAsDouble();
      pl.lng = c.getAsJsonObject().get("longitude").getAsDouble();
    }
    if (categories.containsKey(r.j("categoryId"))) {
      pl.categoryId = r.j("categoryId");
    }
    pl.managerId = me.id;
    places.put(pl.id, pl);
    return obj("success", true, "place", placeJson(pl, me));
  }

  /** One place shape everywhere (PlaceEntity keys plus address.coordinates); numLikes counts post likes. */
  private JsonObject placeJson(Place pl, User me) {
    JsonObject addr = obj("id", pl.id, "street1", pl.street1, "street2", "", "street3", "", "city", pl.city,
        "state", pl.state, "country", "", "zip", pl.zip, "coordinates", obj("latitude", pl.lat, "longitude", pl.lng));
    JsonArray addrs = new JsonArray();
    addrs.add(addr);
    List<Post> here = list(me, p -> p.placeId.equals(pl.id));
    int likes = posts.values().stream().filter(p -> p.placeId.equals(pl.id)).mapToInt(p -> p.likes.size()).sum();
    return obj("id", pl.id, "name", pl.name, "phone", pl.phone, "website", pl.website, "reservationWebsite", "",
        "numLikes", likes, "numFollowers", pl.followers.size(), "profileImageUrl", here.isEmpty() ? "" : image(here.get(0)),
        "categoryId", pl.categoryId, "address", addr, "addresses", addrs);
  }

  /** Seed places by keyword within radius metres of location "lat,lng", nearest first. */
  private Object nearby(Request r) {
    String q = r.p("keyword").trim().toLowerCase();
    double[] at = latLng(r.p("location"));
    double radius = toDouble(r.p("radius"), Double.MAX_VALUE);
    JsonArray a = new JsonArray();
    seed.places.stream()
        .filter(n -> n.name.toLowerCase().contains(q) && (at == null || distance(at[0], at[1], n.lat, n.lng) <= radius))
        .sorted(Comparator.comparingDouble(n -> at == null ? 0 : distance(at[0], at[1], n.lat, n.lng)))
        .forEach(n -> a.add(obj("place_id", n.place_id, "name", n.name, "vicinity", n.vicinity,
            "geometry", obj("location", obj("lat", n.lat, "lng", n.lng)))));
    return obj("results", a);
  }

  private Object nearbyDetails(String id) {
    Nearby n = seed.places.stream().filter(x -> x.place_id.equals(id)).findFirst()
        .orElseThrow(() -> new Fail(404, "No such place"));
    return obj("result", obj("place_id", n.place_id, "name", n.name, "vicinity", n.vicinity, "website", n.website));
  }

  private Object searchCategories(Request r) {
    String q = r.p("q").trim().toLowerCase();
    JsonArray a = new JsonArray();
    categories.values().stream().filter(c -> c.name.toLowerCase().contains(q))
        .forEach(c -> a.add(obj("id", c.id, "name", c.name, "parentId", c.parentId)));
    return obj("categories", a);
  }

  private Object searchLocations(Request r) {
    String q = r.p("q").trim().toLowerCase();
    JsonArray a = new JsonArray();
    seed.locations.stream().filter(l -> l.label.toLowerCase().contains(q)).forEach(l -> a.add(obj("label", l.label,
        "coordinates", obj("latitude", l.latitude, "longitude", l.longitude))));
    return obj("locations", a);
  }

  private Object invite(Request r, User me) {
    if (r.p("contactMethodValueHash").isEmpty()) {
      throw new Fail(400, "contactMethodValueHash is missing");
    }
    String code = UUID.randomUUID().toString().substring(0, 8);
    String url = base.replace("/dev/", "/invite/") + code;
    log.accept("invite " + code + " from " + me.id + " by " + r.p("contactMethod") + " to " + r.p("contactMethodValueHash"));
    String hi = r.p("givenName").trim().isEmpty() ? "Hi" : "Hi " + r.p("givenName").trim();
    return obj("success", true, "inviteBody", hi + ", " + me.name + " invites you to join Envy.", "inviteUrl", url);
  }

  private Place findPlace(String id) {
    Place pl = places.get(id);
    if (pl == null) {
      throw new Fail(404, "No such place");
    }
    return pl;
  }

  private Category findCategory(String id) {
    Category c = categories.get(id);
    if (c == null) {
      throw new Fail(404, "No such category");
    }
    return c;
  }

  /** The category and its parents. */
  private List<Category> lineage(String id) {
    List<Category> out = new ArrayList<>();
    for (Category c = categories.get(id); c != null && !out.contains(c); c = categories.get(c.parentId)) {
      out.add(c);
    }
    return out;
  }

  // ---- JSON and helpers

  private JsonObject userJson(User u) {
    return obj("id", u.id, "name", u.name, "displayName", u.name, "description", "", "location", "",
        "numFollowers", u.followers.size(), "numFollowing", u.following.size(), "profileImageUrl", pic(u));
  }

  private JsonArray users(Collection<String> ids) {
    JsonArray a = new JsonArray();
    ids.stream().map(users::get).forEach(u -> a.add(userJson(u)));
    return a;
  }

  private JsonObject commentJson(Comment c) {
    return obj("id", c.id, "comment", c.text, "age", age(c.created), "created", Instant.ofEpochMilli(c.created).toString(),
        "user", userJson(users.get(c.userId)));
  }

  /** The picture's URL stays the same across uploads. */
  private String pic(User u) {
    return base + "accounts/" + u.id + "/media/profile/original";
  }

  private String next(String prefix) {
    return prefix + (++seq);
  }

  private static JsonObject ok() {
    return obj("success", true);
  }

  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      Object v = kv[i + 1];
      o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
          : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
          : v instanceof Number ? new JsonPrimitive((Number) v)
          : new JsonPrimitive(v == null ? "" : v.toString()));
    }
    return o;
  }

  /** Matches the path against a pattern, keeping the segments matched by "*" as the request's args. */
  private static boolean is(Request r, String method, String pattern) {
    String[] p = pattern.split("/");
    if (!r.method.equals(method) || p.length != r.seg.length) {
      return false;
    }
    List<String> args = new ArrayList<>();
    for (int i = 0; i < p.length; i++) {
      if (p[i].equals("*")) {
        args.add(r.seg[i]);
      } else if (!p[i].equals(r.seg[i])) {
        return false;
      }
    }
    r.args = args;
    return true;
  }

  static String age(long created) {
    long s = Math.max(0, (System.currentTimeMillis() - created) / 1000);
    return s < 60 ? "now" : s < 3600 ? s / 60 + "m" : s < 86400 ? s / 3600 + "h" : s < 604800 ? s / 86400 + "d" : s / 604800 + "w";
  }

  private static double[] latLng(String s) {
    String[] a = s.split(",");
    if (a.length != 2) {
      return null;
    }
    try {
      return new double[] {Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim())};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Great-circle distance in metres. */
  private static double distance(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(h));
  }

  private static int toInt(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static double toDouble(String s, double fallback) {
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
