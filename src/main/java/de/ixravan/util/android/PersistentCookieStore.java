package de.ixravan.util.android;

/**
 * Settings of the persistent cookie store that the serializable cookies share.
 */
public class PersistentCookieStore {

    /**
     * Logs each cookie that is serialized or restored when set; off by default.
     */
    public static boolean debug = false;
}
