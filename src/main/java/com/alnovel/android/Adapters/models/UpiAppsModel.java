/*
 * Holds the resolved activity entry and the package details of one installed app as two
 * independent fields with plain getters and setters; nothing keeps the two consistent with each
 * other.
 */
package com.alnovel.android.Adapters.models;

import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

public class UpiAppsModel {
    ResolveInfo appResolveInfo;
    PackageInfo appPackageInfo;

    public ResolveInfo getAppResolveInfo() {
        return appResolveInfo;
    }

    public void setAppResolveInfo(ResolveInfo appResolveInfo) {
        this.appResolveInfo = appResolveInfo;
    }

    public PackageInfo getAppPackageInfo() {
        return appPackageInfo;
    }

    public void setAppPackageInfo(PackageInfo appPackageInfo) {
        this.appPackageInfo = appPackageInfo;
    }

}
