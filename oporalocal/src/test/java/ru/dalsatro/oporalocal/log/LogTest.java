/*
 * Makes the year folder of the log impossible to create by putting a plain file at its path. It
 * then checks that Log.writeError adds exactly one entry to ERROR_QUEUE and deletes the file
 * afterwards.
 */
package ru.dalsatro.oporalocal.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import ru.dalsatro.oporalocal.util.Util;

/** Лог в папке программы target/ut-oporalocal (Surefire), где папку года создать нельзя. */
class LogTest {

    @Test
    void errorWhenTheLogFolderCannotBeCreatedIsQueuedOnce() throws Exception {
        // The log folder is <ROOT_DIR>/log/<year>, the same layout that TestApp.log reads.
        Path year = Path.of(Util.ROOT_DIR, "log", String.valueOf(LocalDate.now().getYear()));
        Files.createDirectories(year.getParent());
        Files.writeString(year, ""); // файл на месте папки года
        try {
            // The size is taken first, because earlier tests may already have queued errors.
            int queued = Log.ERROR_QUEUE.size();
            Log.writeError(new Exception("ошибка"));
            assertEquals(queued + 1, Log.ERROR_QUEUE.size());
        } finally {
            // Removed in finally, so later logging can create the real year folder.
            Files.delete(year);
        }
    }
}
