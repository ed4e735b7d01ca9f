package us.brinonex.elsa.api.content.server.model;

import java.util.Map;

/**
 * Explore category. pressed is screen state only: it is transient, so it is neither stored nor
 * read from the server JSON.
 */
public class Category {
    private final int id;
    private final String name;
    private final Map<String, String> nameI18n;
    private final int order;
    public transient boolean pressed;

    public Category(int id, String name, Map<String, String> nameI18n, int order) {
        this.id = id;
        this.name = name;
        this.nameI18n = nameI18n;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
