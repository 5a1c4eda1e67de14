// Stands in for Realm Java (io.realm), whose AAR holds only Android native code: see Realm.java.
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends RuntimeException {
    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
