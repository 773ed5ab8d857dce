/*
 * Enumerates the two role names, ADMINISTRADOR and EMPLEADO.
 */
package com.belvavex.enums;

public enum RoleName {
    ADMINISTRADOR,
    EMPLEADO
}
