/*
 * Gson-mapped placement reply; isEnabled is true only when status equals "ok", ignoring case.
 */
package onlineapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class DioPlacement {

    @Expose
    @SerializedName("status")
    public String status;

    abstract public DioAd getAd();

    public boolean isEnabled() {
        return this.status.equalsIgnoreCase("ok");
    }
}
