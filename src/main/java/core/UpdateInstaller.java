package core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateInstaller {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private UpdateInstaller() {
    }
}
