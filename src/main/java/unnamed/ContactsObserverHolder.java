/*
 * Holds one shared instance, created when the class first initializes.
 */
package unnamed;

class ContactsObserverHolder {
    static final CertificateStore observer = new CertificateStore();
}
