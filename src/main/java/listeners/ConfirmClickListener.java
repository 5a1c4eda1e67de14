package listeners;

/**
 * Told which button of a confirmation sheet was pressed, and for which sheet type.
 */
public interface ConfirmClickListener {

    void onConfirmButtonClick(String msg, int from);
}
