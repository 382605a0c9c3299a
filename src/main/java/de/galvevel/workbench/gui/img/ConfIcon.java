/*
 * Maps a status keyword string to the Icon shown for it, where ERROR and ABORT both give FAILED
 * and RESTART gives RUN.
 */
package de.galvevel.workbench.gui.img;

public class ConfIcon {

    public static Icon getConfIcon(String confIcon) {

        // Keywords not listed in the switch fall through it and keep this RUN default.
        Icon result = Icon.RUN;

        // A switch on a String throws NullPointerException when confIcon is null.
        switch (confIcon) {
            case "RUN":
                result = Icon.RUN;
                break;
            case "FINISH":
                result = Icon.RUNS_FINISHED;
                break;
            case "ERROR":
                result = Icon.FAILED;
                break;
            case "QUESTION":
                result = Icon.HELP;
                break;
            case "ABORT":
                result = Icon.FAILED;
                break;
            case "SKIP":
                result = Icon.SKIP;
                break;
            case "RESTART":
                result = Icon.RUN;
                break;
            case "PAUSE":
                result = Icon.PAUSE;
                break;
        }

        return result;
    }

}
