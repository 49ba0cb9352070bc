/* Stand-in for xUtils3's Callback (org.xutils), which no registry here serves: an http result. */
package org.xutils.common;

public interface Callback {

    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);

        /**
         * The stub HttpManager never calls this.
         */
        void onCancelled(CancelledException cex);

        void onFinished();
    }

    class CancelledException extends RuntimeException {
    }
}
