/*
 * Holds two fixed lists of code-and-label pairs, one for tax regimes and one for CFDI uses. Each
 * entry is an Option whose code and label are kept separately, while its toString joins them for
 * display.
 */
package com.belvavex.utils;

import java.util.List;

public final class SatCatalogs {
    private SatCatalogs() {}

    /**
     * As a record it gets equals and hashCode over both fields, so two Options are equal only when
     * code and label both match.
     */
    public record Option(String code, String label) {
        /**
         * For example, code "601" with its label renders as "601 - General de Ley Personas
         * Morales".
         */
        @Override public String toString() { return code + " - " + label; }
    }

    /**
     * Built with List.of, so the list is immutable and any add or remove throws
     * UnsupportedOperationException. Entries keep the order written here, rising by code.
     */
    public static final List<Option> TAX_REGIMES = List.of(
            new Option("601", "General de Ley Personas Morales"),
            new Option("603", "Personas Morales con Fines no Lucrativos"),
            new Option("605", "Sueldos y Salarios e Ingresos Asimilados a Salarios"),
            new Option("606", "Arrendamiento"),
            new Option("607", "Regimen de Enajenacion o Adquisicion de Bienes"),
            new Option("608", "Demas ingresos"),
            new Option("610", "Residentes en el Extranjero sin Establecimiento Permanente en Mexico"),
            new Option("611", "Ingresos por Dividendos (socios y accionistas)"),
            new Option("612", "Personas Fisicas con Actividades Empresariales y Profesionales"),
            new Option("614", "Ingresos por intereses"),
            new Option("615", "Regimen de los ingresos por obtencion de premios"),
            new Option("616", "Sin obligaciones fiscales"),
            new Option("621", "Incorporacion Fiscal"),
            new Option("625", "Regimen de las Actividades Empresariales con ingresos a traves de Plataformas Tecnologicas"),
            new Option("626", "Regimen Simplificado de Confianza (RESICO)")
    );

    /**
     * Also immutable. Codes mix letter prefixes and lengths, from "G01" to "CP01", so they must be
     * handled as strings, not numbers.
     */
    public static final List<Option> CFDI_USES = List.of(
            new Option("G01", "Adquisicion de mercancias"),
            new Option("G02", "Devoluciones, descuentos o bonificaciones"),
            new Option("G03", "Gastos en general"),
            new Option("I01", "Construcciones"),
            new Option("I08", "Otra maquinaria y equipo"),
            new Option("D01", "Honorarios medicos, dentales y gastos hospitalarios"),
            new Option("D10", "Pagos por servicios educativos (colegiaturas)"),
            new Option("P01", "Por definir"),
            new Option("S01", "Sin efectos fiscales"),
            new Option("CP01", "Pagos")
    );
}
