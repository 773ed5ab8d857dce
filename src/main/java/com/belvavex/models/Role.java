/*
 * Role with an id, name and description.
 */
package com.belvavex.models;

public record Role(long id, String name, String description) {
}
