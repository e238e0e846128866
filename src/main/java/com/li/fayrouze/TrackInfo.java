package com.li.fayrouze;

import java.util.ArrayList;
import java.util.List;

/**
 * Track details plus an item list. All strings start empty and never null.
 */
final class TrackInfo {
   String title;
   String artist;
   String album;
   String path;
   List items;
   final Library library;

   private TrackInfo(Library library) {
      this.library = library;
      this.title = "";
      this.artist = "";
      this.album = "";
      this.path = "";
      this.items = new ArrayList();
   }

   // Package-visible entry to the private constructor; the byte argument is ignored.
   TrackInfo(Library library, byte ignored) {
      this(library);
   }
}
