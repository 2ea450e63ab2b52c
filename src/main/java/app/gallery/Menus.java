/*
 * Three int menu identifiers: preview_video is a constant variable, while the static block assigns
 * the other two.
 */
package app.gallery;

/**
 * Recursos de tipo Menu.
 */
public final class Menus {
    public static final int photo_view_menu;
    public static final int preview_video = 2131558412;
    public static final int save_image_menu;

    static {
        photo_view_menu = 2131558411;
        save_image_menu = 2131558413;
    }
}
