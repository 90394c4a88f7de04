/*
 * Turns one Set-Cookie header value into an immutable record through the static parse method,
 * which is the only way to build one because the constructor is private. Of the four parts, only
 * the name can be read back through a getter.
 */
package net.dalrivik.portal.model;

/**
 * A parsed Set-Cookie header value: the cookie's name and value and the domain and path it
 * belongs to.
 */
public class HttpRecord {
    private final String name;
    private final String value;
    private final String domain;
    private final String path;

    private HttpRecord(String name, String value, String domain, String path) {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
    }

    /**
     * Parses "name=value; Domain=d; Path=p; ...". Attributes other than Domain and Path are
     * skipped. defaultDomain is used when the header names no domain.
     */
    public static HttpRecord parse(String setCookie, String defaultDomain) {
        // Example: "sid=a=b; Path=/; HttpOnly" splits into three parts. The first '=' gives name
        // "sid" and value "a=b", Path sets path to "/", and HttpOnly has no '=', so its key is
        // "HttpOnly" and it is ignored. When Domain or Path repeats, the last one wins; when there
        // is no Path attribute, path stays null.
        String[] parts = setCookie.split(";");
        int eq = parts[0].indexOf('=');
        String name = (eq < 0 ? parts[0] : parts[0].substring(0, eq)).trim();
        String value = eq < 0 ? "" : parts[0].substring(eq + 1).trim();
        String domain = defaultDomain;
        String path = null;
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            int aeq = attr.indexOf('=');
            String key = aeq < 0 ? attr : attr.substring(0, aeq).trim();
            String val = aeq < 0 ? "" : attr.substring(aeq + 1).trim();
            if ("domain".equalsIgnoreCase(key)) {
                domain = val;
            } else if ("path".equalsIgnoreCase(key)) {
                path = val;
            }
        }
        return new HttpRecord(name, value, domain, path);
    }

    public String getName() {
        return name;
    }
}
