/*
 * Background thread that takes one error report at a time from Log.ERROR_QUEUE and posts it to the
 * WriteError servlet on the read-write node, sleeping one second whenever the queue is empty.
 * Failures are logged and the loop keeps going, so only an interrupt ends it.
 */
package ru.dalsatro.oporalocal.log;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import ru.dalsatro.dq.DQ;
import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.config.Config;

public class LogSender extends Thread {

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                doWork();
            } catch (InterruptedException e) {
                // restore the flag so the loop ends
                interrupt();
            } catch (Throwable t) {
                // The report that failed was already polled off the queue and is not retried.
                Log.writeLog("LogSender: " + t);
            }
        }
    }

    private void doWork() throws Throwable {
        JsonObject error = Log.ERROR_QUEUE.poll();
        if (error != null) {
            sendError(error);
        } else {
            // An interrupt during this sleep arrives as an InterruptedException, which clears the
            // flag; run sets the flag again so the loop ends.
            sleep(1000);
        }
    }

    private void sendError(JsonObject error) throws Throwable {
        DQ dq = new DQ()
                .setRequest(Json.createObjectBuilder(error))
                .setNode(Config.nodeRW)
                .setServlet("WriteError")
                .setConnectionTimeout(5000)
                .setReadTimeout(10000);
        dq.addAuthCustomer(Auth.customerGuid, Auth.customerPassword);

        if (Config.isDebug()) {
            dq.setHost("localhost")
                    .setSchema("http")
                    .setPort("8080");
        }

        dq.sendQuery();
    }
}
