/*
 * Declares the contract of a translation engine: it is started with init and a result listener,
 * translates text and reports results through a TranslationListener, estimates time from input
 * length, and is stopped with fini. TranslationEngineId names the engines, and its static helpers
 * map ordinals back to ids.
 */
package com.jaldeno.ut;

interface TranslationEngineBase {
    enum TranslationEngineId {
        JALDENO,
        GOOGLE,
        TOTAL_NUMBER,
        /**
         * TOTAL_NUMBER comes before YANDEX, so total() is 2 and next() cycles only JALDENO and
         * GOOGLE: next(1) is 0.
         */
        YANDEX;

        private static TranslationEngineId [] allValues = values ();
        public static TranslationEngineId fromOrdinal (int n) {return allValues [n];}
        public static int total () {return TOTAL_NUMBER.ordinal ();}
        public static int next (int n) {return (n + 1) % total ();}
        /**
         * Returns the id after this one in the JALDENO, GOOGLE cycle.
         */
        public TranslationEngineId next () { return fromOrdinal (next (ordinal ()));}
    }
    interface ResultListener {
        int fnTranslated (int queue_count);
    }
    interface TranslationListener {
        public void translationReady (int translateCode, TranslationEngineId teid, String resultWord, String srcWord);
        public void translationTimeout (TranslationEngineId teid, String srcWord);
    }
    void translateEx(String src, TranslationListener listener);
    boolean init(ResultListener rl);
    void fini();
    double estimateTranslationTime (int len);
}
