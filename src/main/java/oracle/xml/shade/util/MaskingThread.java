package oracle.xml.shade.util;

/**
 * Keeps typed characters from showing while PasswordField reads a line: prints the prompt, then
 * keeps overwriting the input position with a blank until stopMasking is called.
 */
class MaskingThread implements Runnable {
    /**
     * Volatile so that the stopMasking call from the reading thread is seen by the run loop.
     */
    private volatile boolean masking;
    private String prompt;

    MaskingThread(String prompt) {
        this.prompt = (prompt == null) ? "" : prompt;
        masking = true;
    }

    public void run() {
        System.out.print(prompt);
        System.out.flush();
        while (masking) {
            // A backspace then a blank overwrite the character just typed at the input position.
            System.out.print("\010 ");
            System.out.flush();
            try {
                // Pauses for 1 ms between passes. An interrupt ends the thread at once.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stops the masking; the thread ends after its current pass. */
    void stopMasking() {
        masking = false;
    }
}
