/*
 * Adds single breadcrumbs and clears all of them at once.
 */
package com.privotec.publishingsdk.services;

public interface CrashTool {

    void addBreadCrumb(String breadcrumb);

    void clearAllBreadCrumbs();
}
