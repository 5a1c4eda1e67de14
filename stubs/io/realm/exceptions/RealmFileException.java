// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm.exceptions;

/** The store cannot be opened, e.g. with another encryption key than it was made with. */
public class RealmFileException extends RuntimeException {
    public RealmFileException(String message) {
        super(message);
    }
}
