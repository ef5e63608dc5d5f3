/*
 * Stands for one logged-in user by name and gives per-user access to the server: store objects,
 * query clients and the knowledge base, each built anew on every call. The static methods forward
 * to the shared NexusUser$ session. Privileges and the password live in the server's users.json
 * array. Review preferences live in one file per user under reviewprefs/users/, which each store
 * method reads whole, changes and writes back whole. The Scala map types in the signatures are
 * converted to and from Java maps at this boundary.
 */
package bd.domainentities.core;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.core.AdminStore;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.SystemStore;
import bd.dbentities.core.UsageAPI;
import bd.dbentities.query.QueryClient;
import bd.domainentities.query.DomainQueryClient;
import bd.kb.RemoteKb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import legacy.bd.util.CompletionException;

import scala.Option;
import scala.Predef;
import scala.collection.JavaConversions;

/**
 * A user logged in to the server, and the server's services as that user reaches them.
 */
public class NexusUser {

    private static final String USERS = "users.json";
    private static final String SUPPORT_ACCOUNT = "support";

    private final String name;

    /**
     * Package-private: instances come from NexusUser$.login, which passes the server's account
     * name.
     */
    NexusUser(String name) {
        this.name = name;
    }

    public static NexusUser user() {
        return NexusUser$.MODULE$.user();
    }

    public static NexusUser login(String name, char[] password) {
        return NexusUser$.MODULE$.login(name, password);
    }

    public static void logout() {
        NexusUser$.MODULE$.logout();
    }

    public static String host() {
        return NexusUser$.MODULE$.host();
    }

    public static String hostName() {
        return NexusUser$.MODULE$.hostName();
    }

    public static String hostAddress() {
        return NexusUser$.MODULE$.hostAddress();
    }

    public String name() {
        return name;
    }

    /** Whether this is the vendor's support account. */
    public boolean isBiodiscovery() {
        // Case-insensitive, so SUPPORT or Support also count.
        return name.equalsIgnoreCase(SUPPORT_ACCOUNT);
    }

    public DataStore systemDataStore() {
        return new DataStore("");
    }

    public DataStore userDataStore() {
        return new DataStore("userdata/" + name);
    }

    public ResourceStore resourceStore() {
        return new ResourceStore();
    }

    public SystemStore systemStore() {
        return new SystemStore();
    }

    public AdminStore adminStore() {
        return new AdminStore(name);
    }

    public UsageAPI usage() {
        return new UsageAPI();
    }

    public Project systemProject() {
        // Reads projects.json again on each call, so the project reflects the store at the moment
        // of asking.
        return Project.systemProject(systemDataStore());
    }

    public DomainQueryClient domainQueryClient() {
        return new DomainQueryClient(systemProject().name());
    }

    public QueryClient queryClient() {
        return new QueryClient();
    }

    public RemoteKb remoteKb() {
        return new RemoteKb(name);
    }

    public String serverVersion() {
        return systemStore().serverVersion();
    }

    /** The privileges the server grants this user now. */
    public List<Privilege> retrievePrivileges() {
        // Reads users.json afresh and keeps only privilege names that Privilege knows; unknown
        // names are dropped rather than failing. A user missing from the file fails in account()
        // with a CompletionException.
        List<Privilege> result = new ArrayList<>();
        for (JsonElement privilege : account(readUsers()).getAsJsonArray("privileges")) {
            Privilege p = Privilege.withName(privilege.getAsString());
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    /** Refused with a CompletionException when the current password is not the user's. */
    public void updatePassword(String currentPassword, String newPassword) {
        // Locking StandInServer.class makes the password check, the read of users.json and its
        // rewrite one step against other code in this process that locks the same class, so two
        // changes cannot interleave and lose each other's write.
        synchronized (StandInServer.class) {
            if (StandInServer.login(name, currentPassword.toCharArray()) == null) {
                throw new CompletionException("The current password is not correct.");
            }
            JsonArray users = readUsers();
            // Only the digest that StandInServer.sha256 computes for the new password is stored,
            // under passwordSha256.
            account(users).addProperty("passwordSha256", StandInServer.sha256(newPassword.toCharArray()));
            StandInServer.write(USERS, users);
        }
    }

    /** This user's review preferences for a sample type. */
    public scala.collection.immutable.Map<String, String> retrieveReviewPreferences(String sampleType) {
        // A sample type with no stored preferences yields an empty map; the result is an immutable
        // copy.
        return toScala(readReviewPrefs().sampleTypes.getOrDefault(sampleType, new LinkedHashMap<>()));
    }

    public void storeReviewPreferences(String sampleType, scala.collection.Map<String, String> preferences) {
        // Every preference change takes the NexusUser.class lock and rewrites the whole file, so
        // concurrent changes in this process each build on the other's result instead of
        // overwriting it.
        synchronized (NexusUser.class) {
            ReviewPrefs prefs = readReviewPrefs();
            // Copies the given map, so later changes to the caller's map do not reach the stored
            // preferences; an existing entry for the type is replaced, not merged.
            prefs.sampleTypes.put(sampleType, new LinkedHashMap<>(JavaConversions.mapAsJavaMap(preferences)));
            writeReviewPrefs(prefs);
        }
    }

    /** This user's named review preferences, by name. */
    public scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, String>> retrieveUserReviewPreferences() {
        Map<String, scala.collection.immutable.Map<String, String>> result = new LinkedHashMap<>();
        // Converts each inner map as well as the outer one, so callers get immutable Scala maps
        // all the way down.
        readReviewPrefs().named.forEach((prefsName, prefs) -> result.put(prefsName, toScala(prefs)));
        return toScala(result);
    }

    public void storeUserReviewPreferences(String prefsName, scala.collection.Map<String, String> preferences) {
        synchronized (NexusUser.class) {
            ReviewPrefs prefs = readReviewPrefs();
            prefs.named.put(prefsName, new LinkedHashMap<>(JavaConversions.mapAsJavaMap(preferences)));
            writeReviewPrefs(prefs);
        }
    }

    public void deleteUserReviewPreferences(String prefsName) {
        synchronized (NexusUser.class) {
            ReviewPrefs prefs = readReviewPrefs();
            prefs.named.remove(prefsName);
            writeReviewPrefs(prefs);
        }
    }

    /** Whether the user is warned when closing a sample with changed preferences; true until set. */
    public boolean retrievePrefsChangedWarnPreference() {
        return readReviewPrefs().warnOnPrefsChanged;
    }

    public void storePrefsChangedWarnPreference(boolean warn) {
        synchronized (NexusUser.class) {
            ReviewPrefs prefs = readReviewPrefs();
            prefs.warnOnPrefsChanged = warn;
            writeReviewPrefs(prefs);
        }
    }

    /** The preferences view last chosen for that sample. */
    public Option<String> retrieveSelectedView(String sampleName) {
        // A sample never given a view yields None, because Option.apply turns the map's null into
        // None.
        return Option.apply(readReviewPrefs().selectedViews.get(sampleName));
    }

    public void storeSelectedView(String sampleName, String view) {
        synchronized (NexusUser.class) {
            ReviewPrefs prefs = readReviewPrefs();
            prefs.selectedViews.put(sampleName, view);
            writeReviewPrefs(prefs);
        }
    }

    /** The transcript this user chose for a gene, by gene symbol. */
    public scala.collection.immutable.Map<String, String> retrievePreferredGeneTranscripts() {
        return toScala(readReviewPrefs().geneTranscripts);
    }

    private JsonArray readUsers() {
        return StandInServer.read(USERS, JsonArray.class);
    }

    private JsonObject account(JsonArray users) {
        for (JsonElement user : users) {
            // Matches the name exactly and case-sensitively, unlike isBiodiscovery; the first
            // matching entry wins.
            if (user.getAsJsonObject().get("name").getAsString().equals(name)) {
                return user.getAsJsonObject();
            }
        }
        throw new CompletionException("The server has no user " + name + ".");
    }


    private String reviewPrefsFile() {
        return "reviewprefs/users/" + name + ".json";
    }

    private ReviewPrefs readReviewPrefs() {
        ReviewPrefs prefs = StandInServer.read(reviewPrefsFile(), ReviewPrefs.class);
        // A read that yields null gives fresh defaults, so the first read never fails and the
        // first write creates the file.
        return prefs != null ? prefs : new ReviewPrefs();
    }

    private void writeReviewPrefs(ReviewPrefs prefs) {
        StandInServer.write(reviewPrefsFile(), prefs);
    }

    private static <V> scala.collection.immutable.Map<String, V> toScala(Map<String, V> map) {
        // Predef.conforms supplies the evidence that toMap needs to build an immutable Map from
        // the entry pairs.
        return JavaConversions.mapAsScalaMap(map).toMap(Predef.conforms());
    }

    /** The review preferences the server keeps for a user. */
    private static final class ReviewPrefs {
        /**
         * Field names are the keys of the per-user file.
         */
        private Map<String, Map<String, String>> sampleTypes = new LinkedHashMap<>();
        private Map<String, Map<String, String>> named = new LinkedHashMap<>();
        private Map<String, String> selectedViews = new LinkedHashMap<>();
        private Map<String, String> geneTranscripts = new LinkedHashMap<>();
        private boolean warnOnPrefsChanged = true;
    }
}
