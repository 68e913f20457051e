package com.privolin.metlinkrealtime.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Scrapes one departures page into four parallel column lists; the suffix is set before each
 * getData call.
 */
public class ExtractDataFromUrl {

    private static final String ERROR_STRING = "ExtractDataFromUrl";

    private String mBaseUrl;
    private String mUrlSuffix = "";// appended to the base URL
    private Context mContext;

    public ExtractDataFromUrl(String inBaseUrl, Context inContext){
        this.mBaseUrl = inBaseUrl;
        this.mContext = inContext;
    }

    public void setSuffix(String inSuffix){
        mUrlSuffix = inSuffix;
    }

    public List<List<Object>>  getData() {

        /*
         * RowData[0] = service name
         * RowData[1] = destination
         * RowData[2] = time
         * RowData[3] = announcements
         */
        List<List<Object>> RowData = new ArrayList<List<Object>>(3);
        RowData.add(0,new ArrayList<Object>()); //bus number
        RowData.add(1,new ArrayList<Object>()); //destination
        RowData.add(2,new ArrayList<Object>()); //time
        RowData.add(3,new ArrayList<Object>()); //annoucements

        try {
            Log.d(ERROR_STRING, "URL:" + mBaseUrl + mUrlSuffix);
            URL url = new URL(mBaseUrl + mUrlSuffix);

            URLConnection ucon = url.openConnection();
            // Only the connect is bounded to six seconds; a slow read is not limited here.
            ucon.setConnectTimeout(6000);

            // read in raw html data
            Document doc = Jsoup.parse(ucon.getInputStream(), "ISO-8859-2", mBaseUrl);

            //stream out as a file
            File file = new File(mContext.getFileStreamPath("FileName.xml").getPath());
            // Overwritten on each call with the page's plain text in the platform default charset.
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(doc.text().getBytes());//change charset here if needed
            }

            // 12-hour clock with AM/PM, e.g. "2024-03-05-02:30PM"; used only for the outage row.
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd-hh:mma");

            Elements servName = doc.select("table td.service");
            Elements destination = doc.select("table td.destination");
            Elements time = doc.select("table td.time");
            Elements announcements = doc.select("#rt-notices p");
            // The closures selector is a narrower match inside the same block, so closure
            // paragraphs also appear in announcements; closures are checked first.
            Elements closures = doc.select("#rt-notices.notices-closures p");

int howManyRows = 0;

            String announcementString = "-";

            // sanity checking - if not equal numbers of servName/destination/time, fail !
            if (servName.size() != destination.size() || destination.size() != time.size() ) {
            // need to have service/destination/time all equal
            Log.e(ERROR_STRING, "getData > Uneven amount of objects retrieved");return null;
            } else {
            //everything must be ok, so let's congregate data
                howManyRows = servName.size();

                // A closure becomes a row of its own with "err" as service and destination and the
                // current time, so callers can treat it like a departure. The closure text also
                // goes on every departure row below.
                if (closures.size()>0) {
                    // it's actually a full closure notice, display like normal data for easy parsing
                    announcementString = "**outage**";
                    for (int i=0; i<closures.size(); i++) {
                        announcementString = announcementString + closures.get(i).text();
                    }
                    RowData.get(0).add("err");
                    RowData.get(1).add("err");
                    RowData.get(2).add( ft.format(new Date()) );
                    RowData.get(3).add(announcementString);
                    Log.d("--->>",RowData.toString());
                    // Counts the synthetic row, so a closure with no departures still returns data
                    // instead of null.
                    howManyRows++;

                } else if (announcements.size()>0) {
                    //it's a real annoucements thingy, add into last column
                    announcementString = "";
                    for (int i=0; i<announcements.size(); i++) {
                        announcementString = announcementString + announcements.get(i).text();
                    }
                    Log.e("", announcementString);
                }
                for (int i=0; i<servName.size(); i++) {
                    try {

                        String servNameSub = servName.get(i).text();
                        // Service names are cut to 4 chars, e.g. "N22X1" becomes "N22X".
                        if (servNameSub.length() > 4) {servNameSub = servNameSub.substring(0, 4);} //don't get silly buses

                        RowData.get(0).add( servNameSub );
                            
                        String destName = destination.get(i).text();
                        // Destinations are cut to 16 chars to fit the display.
                        if (destName.length() > 16) {
                            destName = destName.substring(0, 16); //prob suburban stop, display abbrev.
                        }

                        //time
                        RowData.get(2).add( time.get(i).text() );
                        //destination
                        RowData.get(1).add( destName );
                        //announcements
                        RowData.get(3).add(announcementString);

                    } catch (Exception e1) {
                        // howManyRows is not increased inside the loop, so the row number logged
                        // here is the table size, not the failing row.
                        Log.e(ERROR_STRING, "getData > Unable to parse date, failed on row " + howManyRows + e1);
                        return null;
                    }
                }//end for
            }

            Log.d(ERROR_STRING, "getData > Collected all data successfully returned " + howManyRows + " rows");
            if (howManyRows != 0) {
            Log.d("--->>",RowData.toString());
                return RowData;
            } else {
                // Null means both "no rows" and "failure", so callers cannot tell the two apart.
                return null; //nothing to display
            }


        }catch(IOException e1) {
            Log.e(ERROR_STRING, "getData > Error connecting to remote URL" + e1);
            return null;
        }
    }

}
