// Stand-in for the Wear Companion Library's list configuration (obfuscated com.google.devrel.wcl.widgets.list.h, not served): the items, icons and header of a pick-one list, made by its builder h.a_2.
package com.google.devrel.wcl.widgets.list;

public class h {

    final String[] items;
    final int[] icons;
    final String header;
    final boolean finishOnSelect;

    h(String[] items, int[] icons, String header, boolean finishOnSelect) {
        this.items = items;
        this.icons = icons;
        this.header = header;
        this.finishOnSelect = finishOnSelect;
    }

    public static class a_2 {
        private final String[] items;
        private int[] icons = null;
        private String header = null;
        private boolean finishOnSelect = true;

        public a_2(String[] items) {
            this.items = items;
        }

        /** Whether the list screen finishes itself once an item is picked. */
        public a_2 b(boolean finishOnSelect) {
            this.finishOnSelect = finishOnSelect;
            return this;
        }

        /** One icon per item, in item order. */
        public a_2 a(int[] icons) {
            this.icons = icons;
            return this;
        }

        /** The header shown over the items. */
        public a_2 a(String header) {
            this.header = header;
            return this;
        }

        public h a() {
            return new h(items, icons, header, finishOnSelect);
        }
    }
}
