/*
 * Refreshes the category hint settings and the two hint data sets, replace and suggest. doWork
 * first loads the branch's hint settings into shared Variables fields and passes them on through
 * setKFSParam. It then runs CategoryHintBase twice, once with the replace query and its update
 * counters and once with the suggest query and its counters. deleteOldData clears the local hint
 * data with its own query and logs before and after.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;

import java.util.HashMap;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.bean.CategoryHintBase;
import ru.dalsatro.oporalocal.olm101.config.Variables;
import ru.dalsatro.oporalocal.util.SafeJO;

public class CategoryHint extends SynchroBase {

    @Override
    public void deleteOldData() throws Throwable {
        writeLog("удаление старых данных ...");
        OLM101.SQL.executeLocal("olm101_category_hint_4_v1");
        writeLog("удаление старых данных - Ок.");
    }

    @Override
    protected void doWork() throws Throwable {
        // The settings are read on every run, whatever the two hint updates later bring.
        getCategoryHintVariable();

        // Each init takes two stored update counters read by key, the query name, a log label and
        // a short key. The replace and suggest runs differ only in these values.
        CategoryHintBase.CategoryHintInit replaceInit = new CategoryHintBase.CategoryHintInit(getUpdCount("CategoryHintReplace"),
                getUpdCount("CategoryHintReplaceNameClass"),
                "olm101_category_hint_1_v1",
                "Замена", "replace");

        new CategoryHintBase(this, replaceInit).update();

        CategoryHintBase.CategoryHintInit suggestInit = new CategoryHintBase.CategoryHintInit(getUpdCount("CategoryHintSuggest"),
                getUpdCount("CategoryHintSuggestNameClass"),
                "olm101_category_hint_2_v1",
                "Допродажа", "suggest");
        new CategoryHintBase(this, suggestInit).update();
    }

    private void getCategoryHintVariable() throws Throwable {
        SafeJO jo = SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_category_hint_3_v1", Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())));

        // A missing mode or use flag falls back to 0.
        Variables.chReplaceMode = jo.getInt("replace_mode", 0);
        Variables.chSuggestMode = jo.getInt("suggest_mode", 0);
        Variables.chIsUseReplace = jo.getInt("is_use_replace", 0);
        Variables.chIsUseSuggest = jo.getInt("is_use_suggest", 0);
        Variables.chHideRls = jo.getBoolean("hide_rls");

        HashMap<String, String> categoryHintVars = new HashMap<>();
        // The values are stored as strings under the keys that setKFSParam receives. Three of
        // these keys differ from the server names, and the boolean hide_rls becomes "1" or "0".
        categoryHintVars.put("replace_mode", String.valueOf(Variables.chReplaceMode));
        categoryHintVars.put("suggest_mode", String.valueOf(Variables.chSuggestMode));
        categoryHintVars.put("isUseReplaceTov", String.valueOf(Variables.chIsUseReplace));
        categoryHintVars.put("isUseSuggestTov", String.valueOf(Variables.chIsUseSuggest));
        categoryHintVars.put("hintHideRls", Variables.chHideRls ? "1" : "0");

        setKFSParam(categoryHintVars);
    }
}
