package com.calbeno.pt.common;

/**
 * Addresses of the home lists (String.format with Locale "en"). PAGE_URL takes the page;
 * CATEGORY_PAGE_URL the page and a genre key (AppConfig.categoryFilter); LIST_PAGE_URL the page and
 * the catalogue order (AppConfig.listFilter: "title", "year" or "views").
 */
public class SiteUrls {
    // Site root; the site's hrefs start with "/" and are resolved against it.
    public static String BASE_URL;
    // Latest episodes.
    public static String PAGE_URL;
    public static String CATEGORY_PAGE_URL;
    public static String LIST_PAGE_URL;

    static {
        sync(AnimeRepository.baseUrl);
    }

    /** Follows the crawler's base URL (the site setting may change while the process lives). */
    static void sync(String baseUrl) {
        BASE_URL = baseUrl;
        PAGE_URL = baseUrl + "/latest?page=%d";
        CATEGORY_PAGE_URL = baseUrl + "/list?genre=%2$s&page=%1$d";
        LIST_PAGE_URL = baseUrl + "/list?order=%2$s&page=%1$d";
    }
}
