/*
 * Hands a tapped phone number or mail address to the hosting screen.
 */
package pl.wm.snapclub.modules.clubs.contact;

public interface ContactClickListener {
    void onPhoneClick(String number);

    void onMailClick(String email);
}
