/*
 * Searches a sheet's actions and data-store objects for a phrase, matched as either a regular
 * expression or plain text. The public search methods choose the regex or plain variant from the
 * flags. Each variant tests the enabled fields of every item in sheet order: id, then name, then
 * SQL for actions. An item is added once, at its first matching field. In regex mode a match
 * anywhere in a field counts. In plain mode an id must equal the phrase, while names and SQL only
 * need to contain it.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.toolbar;

import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Searcher {

    /**
     * The sheet's lists are read on every search, so results reflect its contents at call time,
     * not at construction.
     */
    private Sheet sheet;

    public Searcher(Sheet sheet) {
        this.sheet = sheet;
    }

    public List<Action> searchActions(String phrase, boolean id, boolean name, boolean sql, boolean regex, boolean caseSensitive) {
        if (regex) {
            return searchActionsRegex(phrase, id, name, sql, caseSensitive);
        } else {
            return searchActionsWithoutRegex(phrase, id, name, sql, caseSensitive);
        }
    }

    private List<Action> searchActionsRegex(String phrase, boolean id, boolean name, boolean sql, boolean caseSensitive) {
        final List<Action> results = new ArrayList<>();

        // An invalid pattern makes Pattern.compile throw PatternSyntaxException, which reaches the
        // caller. Without caseSensitive the flags also fold non-ASCII letters.
        Pattern pattern;
        if (caseSensitive) {
            pattern = Pattern.compile(phrase);
        } else {
            pattern = Pattern.compile(phrase, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }

        // The continue after each hit adds each action at most once, even when several fields
        // match.
        for (Action action : sheet.getActions()) {
            if (id) {
                // find() matches inside the id, so phrase "1" hits ids 1, 12 and 310.
                Matcher matcher = pattern.matcher("" + action.getMappedPK().getId());
                if (matcher.find()) {
                    results.add(action);
                    continue;
                }
            }
            if (name) {
                String actionName = action.getName();
                // A missing name is matched as "", so a pattern that matches empty text, such as
                // "^$", finds unnamed actions.
                actionName = actionName == null ? "" : actionName;
                actionName = caseSensitive ? actionName : actionName.toLowerCase();

                Matcher matcher = pattern.matcher(actionName);
                if (matcher.find()) {
                    results.add(action);
                    continue;
                }
            }
            // SQL is the last check, so no continue is needed; an action without SQL can only
            // match through id or name.
            if (sql) {
                String actionSQL = action.getAction();
                if (action.getAction() != null) {
                    actionSQL = caseSensitive ? actionSQL : actionSQL.toLowerCase();

                    Matcher matcher = pattern.matcher(actionSQL);
                    if (matcher.find()) {
                        results.add(action);
                    }
                }
            }
        }

        return results;
    }

    private List<Action> searchActionsWithoutRegex(String phrase, boolean id, boolean name, boolean sql, boolean caseSensitive) {
        final List<Action> results = new ArrayList<>();

        // The phrase is lowercased once and every compared field is lowercased too, which makes
        // contains case-insensitive; digit ids are unaffected.
        phrase = caseSensitive ? phrase : phrase.toLowerCase();

        // A sheet without an action list gives an empty result.
        if (sheet.getActions() != null) {
            for (Action action : sheet.getActions()) {
                // Equality, not containment: "12" finds id 12 but not 112.
                if (id && String.valueOf(action.getMappedPK().getId()).equals(phrase)) {
                    results.add(action);
                    continue;
                }
                if (name) {
                    String actionName = action.getName();
                    actionName = actionName == null ? "" : actionName;
                    actionName = caseSensitive ? actionName : actionName.toLowerCase();

                    // An empty phrase is contained in every name, including the "" used for
                    // unnamed actions, so it returns all actions when name is on.
                    if (actionName.contains(phrase)) {
                        results.add(action);
                        continue;
                    }
                }
                if (sql) {
                    String actionSQL = action.getAction();
                    if (action.getAction() != null) {
                        actionSQL = caseSensitive ? actionSQL : actionSQL.toLowerCase();

                        if (actionSQL.contains(phrase)) {
                            results.add(action);
                        }
                    }
                }
            }
        }

        return results;
    }

    /**
     * Same rules as searchActions, with the tab name as the name field and no SQL field.
     */
    public List<DsObject> searchObjects(String phrase, boolean id, boolean name, boolean regex, boolean caseSensitive) {
        if (regex) {
            return this.searchObjectsRegex(phrase, id, name, caseSensitive);
        } else {
            return this.searchObjectsWithoutRegex(phrase, id, name, caseSensitive);
        }
    }

    private List<DsObject> searchObjectsRegex(String phrase, boolean id, boolean name, boolean caseSensitive) {
        final List<DsObject> results = new ArrayList<>();

        Pattern pattern;
        if (caseSensitive) {
            pattern = Pattern.compile(phrase);
        } else {
            pattern = Pattern.compile(phrase, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }

        for (DsObject dsObject : sheet.getObjects()) {
            if (id) {
                Matcher matcher = pattern.matcher("" + dsObject.getMappedPK().getId());
                if (matcher.find()) {
                    results.add(dsObject);
                    continue;
                }
            }
            if (name) {
                String objectName = dsObject.getTabName();
                objectName = objectName == null ? "" : objectName;
                objectName = caseSensitive ? objectName : objectName.toLowerCase();

                Matcher matcher = pattern.matcher(objectName);
                if (matcher.find()) {
                    results.add(dsObject);
                }
            }
        }

        return results;
    }

    /**
     * Uses plain exact id matching and returns the first hit in sheet order; "007" does not find
     * id 7. If nothing matches, it throws a checked Exception whose message contains the id.
     */
    public DsObject searchObjectById(String id) throws Exception {
        return this.searchObjectsWithoutRegex(id, true, false, false).stream().findFirst()
                .orElseThrow(() -> new Exception("Ds Object with id %s not found.".formatted(id)));
    }

    private List<DsObject> searchObjectsWithoutRegex(String phrase, boolean id, boolean name, boolean caseSensitive) {
        final List<DsObject> results = new ArrayList<>();

        phrase = caseSensitive ? phrase : phrase.toLowerCase();

        for (DsObject dsObject : sheet.getObjects()) {
            if (id && String.valueOf(dsObject.getMappedPK().getId()).equals(phrase)) {
                results.add(dsObject);
                continue;
            }
            if (name) {
                String objectName = dsObject.getTabName();
                objectName = objectName == null ? "" : objectName;
                objectName = caseSensitive ? objectName : objectName.toLowerCase();

                // Tab names use containment, so an empty phrase matches every object when name is
                // on.
                if (objectName.contains(phrase)) {
                    results.add(dsObject);
                }
            }
        }
        return results;
    }
}
