package pl.wm.snapclub.interfaces;

/**
 * Per the existing Javadoc, returning true passes the back press on to the next fragment.
 */
public interface OnBackPressInterface {
    /**
     * Fragmenty implementują ten interface, żeby przy OnBackPress móc decydować czy przekażą poźniej obsługę dalej, czy
     * deklarują że sami się zajmą tym eventem.
     * @return false to do something by fragment, true to pass to next fragment.
     */
    boolean backPress();
}
