/*
 * Stand-in for the sample database server, which cannot be had here. Its data lives in plain
 * JSON files in a data folder on this machine (system property nexus.standin.data, default
 * ~/.nexus-standin); each file is copied from the seed data (stubs/data, on the classpath under
 * stubdata/) the first time it is used.
 */
package bd.dataaccess.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public final class StandInServer {

    public static final String DATA_DIR_PROPERTY = "nexus.standin.data";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private StandInServer() {
    }

    public static Path dataDir() {
        String dir = System.getProperty(DATA_DIR_PROPERTY);
        return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.home"), ".nexus-standin");
    }

    public static synchronized Path file(String name) {
        Path file = dataDir().resolve(name);
        if (!Files.exists(file)) {
            try (InputStream seed = StandInServer.class.getClassLoader().getResourceAsStream("stubdata/" + name)) {
                if (seed != null) {
                    Files.createDirectories(file.getParent());
                    Files.copy(seed, file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return file;
    }

    /** The JSON file of that name read as the type, or null when the server has no such file. */
    public static synchronized <T> T read(String name, Type type) {
        Path file = file(name);
        if (!Files.exists(file)) {
            return null;
        }
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void write(String name, Object value) {
        Path file = dataDir().resolve(name);
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(value, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class User {
        private String name;
        private String passwordSha256;
        private List<String> privileges = new ArrayList<>();

        public String getName() {
            return name;
        }

        public List<String> getPrivileges() {
            return privileges;
        }
    }

    /** The user whose name and password these are, or null when there is none. */
    public static User login(String name, char[] password) {
        List<User> users = read("users.json", new TypeToken<List<User>>() { }.getType());
        String hash = sha256(password);
        for (User user : users) {
            if (user.name.equals(name) && user.passwordSha256.equalsIgnoreCase(hash)) {
                return user;
            }
        }
        return null;
    }

    private static String sha256(char[] password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(new String(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
