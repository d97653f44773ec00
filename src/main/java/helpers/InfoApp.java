/*
 * Holds one app's display texts and icon, fixed at construction, plus a selected flag. That flag
 * starts false and is the only field that can change.
 */
package helpers;

import android.graphics.drawable.Drawable;

/**
 * One installed app as a History row shows it, with the row's check box state.
 */
public class InfoApp {
    private String appname;
    /**
     * A date string already formatted for the user's locale, not a timestamp.
     */
    private String fechaInstalled;
    /**
     * Already formatted for display, e.g. by Formatter.formatFileSize in HistoryActivity, not a
     * byte count.
     */
    private String espacioOcupadoCacheCodigo;
    private Drawable icon;
    private boolean selected;

    public InfoApp(String appname, String fechaInstalled, String espacioOcupadoCacheCodigo, Drawable icon) {
        this.appname = appname;
        this.fechaInstalled = fechaInstalled;
        this.espacioOcupadoCacheCodigo = espacioOcupadoCacheCodigo;
        this.icon = icon;
    }

    public String getAppname() {
        return appname;
    }

    public String getFechaInstalled() {
        return fechaInstalled;
    }

    public String getEspacioOcupadoCacheCodigo() {
        return espacioOcupadoCacheCodigo;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
