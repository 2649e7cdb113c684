/*
 * Pings the configured hosts through one sh process and turns the printed statistics into
 * PingResult objects. pingUmengDomains builds the command line, and runShell feeds it to the shell
 * and flattens the output so that each statistics block lands on its own line. Regular expressions
 * then pull the host, the average latency and the loss out of each block.
 */
package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingRunner {
    private final String[] domains;

    /**
     * The pinged hosts follow the diagnosis setting (DiagnoseHosts); unset, they are the public
     * hosts named here.
     */
    public PingRunner(Context context) {
        domains = new String[]{DiagnoseHosts.host(context, "alog.umeng.com"), DiagnoseHosts.host(context, "alog.umeng.co"),
                DiagnoseHosts.host(context, "oc.umeng.com")};
    }

    private String buildPingCommand(int cnt, int timeout, String domain) {
        return "ping -c " + cnt + " -w " + timeout + " " + domain;
    }

    public List<PingResult> pingUmengDomains() {
        List<PingResult> results = new ArrayList<>();
        StringBuilder cmd = new StringBuilder();
        // all pings run in the background of one shell
        for (String d : domains) {
            // Each ping sends 4 packets with a 3-second deadline.
            cmd.append(buildPingCommand(4, 3, d)).append(" & ");
        }
        // Drops the trailing "& " left by the loop, so the line ends with the last ping and a
        // space and that last ping is not followed by an operator.
        cmd.delete(cmd.length() - 2, cmd.length());

        String res = runShell(cmd.toString());
        if (!TextUtils.isEmpty(res)) {
            // "." does not cross the newlines that runShell inserts, so one match runs from a
            // "---" header to the last space before the next header.
            Pattern blockReg = Pattern.compile("---.* ping statistics ---.* ");
            // Matches the rtt figures, e.g. "10.1/12.3/14.5/1.2 ms", which split on "/" into 10.1,
            // 12.3, 14.5 and "1.2 ms".
            Pattern durReg = Pattern.compile("[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]* [a-z]*");
            Pattern lossReg = Pattern.compile("[0-9]*% packet loss");
            Matcher blockMatcher = blockReg.matcher(res);
            while (blockMatcher.find()) {
                PingResult result = new PingResult();
                String block = blockMatcher.group();

                // The first domain in array order that the block contains wins, so a name
                // contained in another must come after it; with no match, domain stays "default".
                for (String s : domains) {
                    if (block.contains(s)) {
                        result.domain = s;
                        break;
                    }
                }

                Matcher matcher = durReg.matcher(block);
                // If the block holds several matches, the last one sets latency.
                while (matcher.find()) {
                    String latency = matcher.group();
                    String[] durArr = latency.split("/");

                    // min/avg/max/mdev: take the average
                    if (durArr.length >= 2) {
                        result.latency = durArr[1];
                    }
                }

                matcher = lossReg.matcher(block);
                while (matcher.find()) {
                    String lossRatio = matcher.group();
                    int p = lossRatio.indexOf("packet");
                    // From "0% packet loss" this keeps "0%", with the percent sign left in the
                    // value.
                    result.packetLoss = lossRatio.substring(0, p).trim();
                }
                results.add(result);
            }
        }
        return results;
    }

    private String runShell(String command) {
        StringBuilder result = null;
        Process process = null;
        BufferedReader reader = null;
        DataOutputStream os = null;
        int retry = 3;
        // Only starting the shell and writing the command are retried, 100 ms apart; if every
        // attempt fails, process may be null and the method returns null.
        while (retry-- > 0) {
            try {
                process = Runtime.getRuntime().exec("sh");
                os = new DataOutputStream(process.getOutputStream());
                os.write(command.getBytes());

                os.writeBytes("\n");
                os.flush();
                // Writing exit after the command lets the shell end, so readLine sees end of
                // stream once all output is done.
                os.writeBytes("exit\n");
                os.flush();
                break;
            } catch (Exception e) {
                SystemClock.sleep(100);
            }
        }

        if (process != null) {
            result = new StringBuilder();
            try {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // each statistics block starts on a new line
                    if (line.contains("---")) {
                        result.append("\n");
                    }
                    result.append(line).append(" ");
                }
            } catch (Exception e) {
                // A read error discards the partial output and returns null; the finally block
                // still closes the streams and destroys the process.
                return null;
            } finally {
                try {
                    if (reader != null) reader.close();
                    if (os != null) os.close();
                } catch (Exception ignored) {
                }
                process.destroy();
            }
        }
        return result != null ? result.toString() : null;
    }

}
