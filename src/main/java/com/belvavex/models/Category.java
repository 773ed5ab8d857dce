/*
 * Product category with a display color and icon; toString returns only the name.
 */
package com.belvavex.models;

public record Category(long id, String name, String color, String icon, boolean active) {
    @Override
    public String toString() { return name; }
}
