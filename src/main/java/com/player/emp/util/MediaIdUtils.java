/*
 * Joins a song's music id onto its category and query, and splits such ids back by the first '/'
 * and the last '|'.
 */
package com.player.emp.util;

/**
 * A playable media id is "category/query|musicId", for example "_BY_ALBUM__/Blue|42". The music id
 * is the MediaStore id of the song; category and query say which queue it plays in.
 */
public class MediaIdUtils {

    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    public static String createMediaId(String musicId, String category, String query) {
        // Nothing is escaped: the category must hold no '/' and the music id no '|', while the
        // query may hold either, since the splits use the first '/' and the last '|'.
        return category + CATEGORY_SEPARATOR + query + LEAF_SEPARATOR + musicId;
    }

    /**
     * The part after the last '|', or null when the id carries no music id.
     */
    public static String getMusicId(String mediaId) {
        int pos = mediaId.lastIndexOf(LEAF_SEPARATOR);
        // "a/b|c|7" gives "7".
        return pos < 0 ? null : mediaId.substring(pos + 1);
    }

    public static String getCategory(String mediaId) {
        int pos = mediaId.indexOf(CATEGORY_SEPARATOR);
        // Without a '/', the whole id counts as the category.
        return pos < 0 ? mediaId : mediaId.substring(0, pos);
    }

    public static String getQuery(String mediaId) {
        int start = mediaId.indexOf(CATEGORY_SEPARATOR);
        int end = mediaId.lastIndexOf(LEAF_SEPARATOR);
        // Empty when '/' is missing or no '|' comes after it: in "x/y" end is -1, below start, so
        // the result is "".
        return start < 0 || end < start ? "" : mediaId.substring(start + 1, end);
    }
}
