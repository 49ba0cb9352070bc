/* Stand-in for xUtils3 (org.xutils), which no registry here serves: a failed database call. */
package org.xutils.ex;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
