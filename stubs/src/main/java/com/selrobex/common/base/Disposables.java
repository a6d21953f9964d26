// Stands in for the host RDF database server: leak-tracking hooks for closeable resources.
package com.selrobex.common.base;

public final class Disposables {

    private Disposables() {
    }

    /**
     * Nothing is tracked here; the host uses these to report resources never released.
     */
    public static void markCreated(Object theDisposable) {
    }

    public static void markReleased(Object theDisposable) {
    }
}
