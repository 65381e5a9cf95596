/*
 * Stand-in for the maker's tfcomp library (tfcomp.core.Ellipsometry.Wavelength), which no registry serves.
 */
package tfcomp.core.Ellipsometry;

/**
 * Wavelength units, in the order of MeasurementPanel.initArray: Angstrom, nm, micrometre, eV, wavenumber.
 */
public class Wavelength {

    public static final String[] Label = {"\u00c5", "nm", "\u00b5m", "eV", "cm-1"};
}
