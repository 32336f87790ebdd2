// Stand-in for a Facebook user account: read from a properties file (stubs/facebook-account.properties).
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FacebookAccount {

    private static final String TOKEN_PREFIX = "EAAstub";
    // Every account made in this process, by Facebook id, so a token leads back to its account.
    private static final Map<String, FacebookAccount> ACCOUNTS = new HashMap<String, FacebookAccount>();

    private final String id;
    private final String name;
    private final String email;
    private final String gender;
    private final String birthday;
    private final String location;

    public FacebookAccount(String id, String name, String email, String gender, String birthday, String location) {
        if (id == null || id.isEmpty() || name == null || name.isEmpty()) {
            throw new IllegalArgumentException("a Facebook account needs an id and a name");
        }
        this.id = id;
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.birthday = birthday;
        this.location = location;
        synchronized (ACCOUNTS) {
            ACCOUNTS.put(id, this);
        }
    }

    /** Reads the file named by the system property stub.facebookAccount (default stubs/facebook-account.properties). */
    public static FacebookAccount load() throws IOException {
        String path = System.getProperty("stub.facebookAccount", "stubs/facebook-account.properties");
        Properties p = new Properties();
        Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        try {
            return new FacebookAccount(blankToNull(p.getProperty("id")), blankToNull(p.getProperty("name")),
                    blankToNull(p.getProperty("email")), blankToNull(p.getProperty("gender")),
                    blankToNull(p.getProperty("birthday")), blankToNull(p.getProperty("location")));
        } catch (IllegalArgumentException e) {
            throw new IOException(path + ": " + e.getMessage());
        }
    }

    /** The account whose token this is, or null for a token this process never gave out. */
    public static FacebookAccount forToken(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        synchronized (ACCOUNTS) {
            return ACCOUNTS.get(token.substring(TOKEN_PREFIX.length()));
        }
    }

    public String token() {
        return TOKEN_PREFIX + id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    /** MM/dd/yyyy, as the Graph API gives it. */
    public String getBirthday() {
        return birthday;
    }

    public String getLocation() {
        return location;
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
