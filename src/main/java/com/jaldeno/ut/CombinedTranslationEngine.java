package com.jaldeno.ut;

import java.util.Set;

interface CombinedTranslationEngine {
    Set<TranslationEngineBase.TranslationEngineId> getUsing();
    /**
     * Accepts any number of engine ids, including none.
     */
    boolean setUsing(TranslationEngineBase.TranslationEngineId ... newUsing);
}
