/*
 * Validates login input, a new password against strength rules, and the shape of an email. Each
 * method throws a ValidationException listing the failed rules, and the password checks report
 * every unmet rule at once instead of stopping at the first.
 */
package com.belvavex.validators;

import com.belvavex.exceptions.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class UserValidator {
    /**
     * Accepts a run of letters, digits, plus, underscore, dot or hyphen, then one @, then letters,
     * digits, dots or hyphens. For example, "a.b@host" matches and "a@b@c" does not.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$");

    private UserValidator() {
    }

    public static void validateLogin(String username, String password) {
        List<String> errors = new ArrayList<>();
        if (isBlank(username)) {
            errors.add("El usuario es obligatorio.");
        }
        if (isBlank(password)) {
            errors.add("La contrasena es obligatoria.");
        }
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }

    public static void validatePasswordChange(String current, String next, String confirmation) {
        List<String> errors = new ArrayList<>();
        if (isBlank(current)) {
            errors.add("La contrasena actual es obligatoria.");
        }
        // isBlank runs first, so length is never read on null. Whitespace-only input fails even
        // when it has eight or more characters.
        if (isBlank(next) || next.length() < 8) {
            errors.add("La nueva contrasena debe tener al menos 8 caracteres.");
        }
        if (next != null && !next.matches(".*[A-Z].*")) {
            errors.add("La nueva contrasena debe incluir una mayuscula.");
        }
        if (next != null && !next.matches(".*[a-z].*")) {
            errors.add("La nueva contrasena debe incluir una minuscula.");
        }
        if (next != null && !next.matches(".*\\d.*")) {
            errors.add("La nueva contrasena debe incluir un numero.");
        }
        // Any character outside ASCII letters and digits counts as a symbol, including a space or
        // an accented letter.
        if (next != null && !next.matches(".*[^A-Za-z0-9].*")) {
            errors.add("La nueva contrasena debe incluir un simbolo.");
        }
        // A null confirmation never equals a non-null password, so it reports a mismatch. When the
        // new password itself is null, only the length rule fires.
        if (next != null && !next.equals(confirmation)) {
            errors.add("La confirmacion no coincide.");
        }
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }

    public static void validateEmail(String email) {
        // A null or blank email passes, and only non-blank values must match the pattern.
        if (!isBlank(email) && !EMAIL.matcher(email).matches()) {
            throw new ValidationException(List.of("El correo electronico no tiene un formato valido."));
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
