/*
 * Gson-mapped holder for a module id and uuid read from JSON.
 */
package com.rallavik.messenger.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ModuleInfo {

    /**
     * Boxed Integer, so it stays null when the rallavikModulesId key is absent.
     */
    @Expose
    @SerializedName("rallavikModulesId")
    private Integer modulesId;
    @Expose
    @SerializedName("uuid")
    private String uuid;

    public final Integer getModulesId() {
        return this.modulesId;
    }

    public final String getUuid() {
        return this.uuid;
    }
}
