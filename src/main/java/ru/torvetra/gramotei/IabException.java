package ru.torvetra.gramotei;

/**
 * Вспомогательное исключение для удобной обёртки.. Это исключение будет выбрасываться, когда
 * происходит ошибка во время покупки,
 * последовательность построения неправильна или нижележащий приложение в биллинге
 * возвращает сбой. Оно также содержит IabResult, которое будет сообщать, что пошло не так.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Возвращает IabResult, (последний) результат ошибки  */
    public IabResult getResult() { return mResult; }
}
