/*
 * Serves the tests one GET: it waits for the optional sleep time in milliseconds, acts on the do
 * parameter, and then answers "done".
 */
package org.apache.jserv;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The tests' servlet: sleeps for ?sleep= milliseconds, then does what ?do= says.
 */
public class TestServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Concatenating with "" turns a missing parameter into "null", which matches no action, so
        // the request just answers "done".
        String action = "" + request.getParameter("do");
        if (request.getParameter("sleep") != null) {
            try {
                // A non-numeric value throws NumberFormatException, and an interrupt only ends the
                // wait early.
                Thread.sleep(Long.parseLong(request.getParameter("sleep")));
            } catch (InterruptedException e) {
            }
        }
        if (action.equals("session")) {
            request.getSession(true);
        } else if (action.equals("invalidate")) {
            request.getSession(false).invalidate();
        } else if (action.equals("event")) {
            new JServMonitor().setEvent();
        } else if (action.equals("fail")) {
            // Throwing here skips the "done" reply.
            throw new ServletException("asked to fail");
        }
        response.getWriter().print("done");
    }
}
