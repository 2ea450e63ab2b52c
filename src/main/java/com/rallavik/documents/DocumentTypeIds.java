/*
 * Holds just two int constants, tipo_driverLicense and tipo_genero.
 */
package com.rallavik.documents;

public final class DocumentTypeIds {
    public static final int tipo_driverLicense = 2130903047;
    public static final int tipo_genero = 2130903048;

    public DocumentTypeIds() {
    }
}
