/*
 * Copies the layout ids of the eleven document list rows into static int fields, one per document
 * kind, each named after its layout so Java and Kotlin code can reach them through this class.
 */
package com.rallavik.documents;

/** Layout ids of the document list rows, as R.layout gives them. */
public final class LayoutIds {
    /**
     * Each field holds the same value as its R.layout entry.
     */
    public static final int item_ine = R.layout.item_ine;
    public static final int item_curp = R.layout.item_curp;
    public static final int item_driver_license = R.layout.item_driver_license;
    public static final int item_passport = R.layout.item_passport;
    public static final int item_visa = R.layout.item_visa;
    public static final int item_car_insurance = R.layout.item_car_insurance;
    public static final int item_health_insurance = R.layout.item_health_insurance;
    public static final int item_facturas_polizas = R.layout.item_facturas_polizas;
    public static final int item_prescription = R.layout.item_prescription;
    public static final int item_services = R.layout.item_services;
    public static final int item_others = R.layout.item_others;
}
