/*
 * Stand-in for the sample database server, which cannot be had here. Its data lives in plain
 * JSON and TSV files in a data folder on this machine (system property nexus.standin.data,
 * default ~/.nexus-standin); a data folder without users is first filled with the seed data (stubs/data, on
 * the classpath under stubdata/).
 */
package bd.dataaccess.standin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

    /** The data file of that name (a path relative to the data folder, with / separators). */
    public static synchronized Path file(String name) {
        Path dir = dataDir();
        if (!Files.exists(dir.resolve("users.json"))) {
            seed(dir);
        }
        return dir.resolve(name);
    }

    private static void seed(Path dir) {
        try {
            URI seeds = StandInServer.class.getClassLoader().getResource("stubdata/users.json").toURI();
            if ("jar".equals(seeds.getScheme())) {
                try (FileSystem jar = FileSystems.newFileSystem(seeds, Map.of())) {
                    copyTree(jar.getPath("/stubdata"), dir);
                }
            } else {
                copyTree(Paths.get(seeds).getParent(), dir);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not seed the stand-in data folder " + dir, e);
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else if (!Files.exists(target)) {
                    Files.copy(source, target);
                }
            }
        }
    }

    /** The names of the files and folders in that folder of the data, sorted; none when it is missing. */
    public static synchronized List<String> list(String folder) {
        Path dir = file(folder);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes that file, or that folder with all it holds. */
    public static synchronized void delete(String name) {
        Path target = file(name);
        if (!Files.exists(target)) {
            return;
        }
        try (Stream<Path> files = Files.walk(target)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        Path file = file(name);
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
        /** 1 for an inactive account, which cannot log in. */
        private int status;

        public String getName() {
            return name;
        }

        public List<String> getPrivileges() {
            return privileges;
        }
    }

    /** The active user whose name and password these are, or null when there is none. */
    public static User login(String name, char[] password) {
        List<User> users = read("users.json", new TypeToken<List<User>>() { }.getType());
        String hash = sha256(password);
        for (User user : users) {
            if (user.name.equals(name) && user.passwordSha256.equalsIgnoreCase(hash) && user.status == 0) {
                return user;
            }
        }
        return null;
    }

    /** The hex SHA-256 of a password, as the users file keeps it. */
    public static String sha256(char[] password) {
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
