/*
 * Shows a device's temperature readings for a chosen day range, thinned to one reading per block
 * of hours, and can export them as a one-page PDF to share. Each range change (a visibility
 * change, previous/next or the date picker) stores the range start and end as epoch seconds in
 * _from and _to, then sends a device-data request. The reply arrives later as a
 * DEVICEDATA_DATA_HISTORY broadcast, which replaces _lastDeviceData, refills the list and
 * re-enables the three buttons that each request path disables. The hour spacing arrives from
 * FragmentTemperatureSequence as another broadcast and only refilters the stored data.
 * getFilteredData feeds both the list and the PDF, so both show the same rows.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceData;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.FilterType;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AdapterDeviceTemperatureHistory;
import gr.dorveria.bambasclient.model.instance.DeviceData;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class FragmentDeviceTempratures extends ABFragment {

    private RecyclerView _listTemperatureHistory;
    private FragmentTemperatureSequence _fragmentTemperaturesSeq;
    private String _deviceId;
    private ProductInstance _instance;
    /**
     * These formats use the default locale, so day and month names in the labels follow the device
     * language.
     */
    private SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The pattern is year, then day, then month, so day 5 of month 3 ends in "0503"; it is used
     * only in the exported file name.
     */
    private SimpleDateFormat formatDateForFile = new SimpleDateFormat("yyyyddMM");

    /**
     * Range bounds in epoch seconds, kept as int. The labels, every request, the PDF footer and
     * the file name all read them, and onDateChange shifts both by the same number of whole days.
     */
    private int _from, _to;
    /**
     * Scratch calendar used only by onDateChange to find the start of the day after a forward
     * move.
     */
    final Calendar _dateSelection = Calendar.getInstance();
    private FilterType _filterType = FilterType.DAY;
    /**
     * Hour spacing between kept readings. A value of 1 keeps the first reading of each hour; a
     * value of 3 keeps one reading and skips the next two hours.
     */
    private int _filterOffset = 1;
    /**
     * Holds the last day picked, so the date picker reopens on that day.
     */
    private final Calendar _myCalendar = Calendar.getInstance();
    private TextView _tvFrom;
    private TextView _tvTo;
    private ImageButton _bNext;
    private ImageButton _bPrev;
    private SimpleDateFormat _format = new SimpleDateFormat("E, dd MMM");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * Pending delayed request from onDateChange, kept so that a newer tap can cancel it.
     */
    private Future<?> _temperaturesTask;
    private List<DeviceData> _lastDeviceData = new ArrayList<>();
    private Button _bDownload;
    private Bitmap bmp, scaledbmp;
    /**
     * Page size in PDF points, the A4 size. The header bitmap is scaled to the full page width and
     * 90 points high.
     */
    int pageHeight = 842;
    int pagewidth = 595;
    int currentpage = 1;
    int bitmapsizew = 595;
    int bitmapsizeh = 90;
    /**
     * Gap between the bottom of the header bitmap and the title baseline.
     */
    final int margin = 50;
    private static final int PERMISSION_REQUEST_CODE = 200;


    public static FragmentDeviceTempratures newInstance(String productId, List<DeviceData> data) {
        return new FragmentDeviceTempratures(productId, data);
    }

    public FragmentDeviceTempratures() {
    }

    public FragmentDeviceTempratures(String productId, List<DeviceData> data) {
        _deviceId = productId;
        // Product is looked up here and again in onCreate, from the arguments the system keeps
        // for a re-created sheet; its title heads the PDF.
        _instance = ProductManager.getInstance().getProductById(productId);
        _lastDeviceData = new ArrayList<>(data);
        // The id goes into the arguments so that onCreate can read it back on every creation path,
        // including the no-argument one.
        setArguments(new Bundle());
        getArguments().putString("deviceid", productId);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _deviceId = getArguments().getString("deviceid");
        _instance = ProductManager.getInstance().getProductById(_deviceId);

        // The header is decoded and scaled once here, then drawn by every export.
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pdf_header);
        scaledbmp = Bitmap.createScaledBitmap(bmp, bitmapsizew, bitmapsizeh, false);

    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_device_tempratures;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onVisibilityChanged(boolean show) {
        super.onVisibilityChanged(show);
        // Every show or hide resets the range to today and asks the server again. It uses _tvTo
        // and the buttons, so onControlsFound must already have set them.
        onFilterTypeSelect(0);
    }

    @Override
    protected void onControlsFound() {
        _tvFrom = getTextView(R.id.tvFrom);
        _tvTo = getTextView(R.id.tvTo);
        _bDownload = getButton(R.id.bDownload);

        _bNext = getImageButton(R.id.bNext);
        registerClickEffect(_bNext);
        _bPrev = getImageButton(R.id.bPrev);
        registerClickEffect(_bPrev);

        _bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateChange(true);
            }
        });
        _bPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateChange(false);
            }
        });

        findViewById(R.id.bFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperatureSequence();
            }
        });
        // Turns a picked day into a one-day range and requests it at once, with no delay and no
        // cancelling of a pending onDateChange task.
        DatePickerDialog.OnDateSetListener dateFrom = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                _myCalendar.set(Calendar.YEAR, year);
                _myCalendar.set(Calendar.MONTH, monthOfYear);
                _myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The end is set before the start because both come from the same calendar. The
                // milliseconds left from the time of creation are dropped by the division by 1000.
                _myCalendar.set(Calendar.HOUR_OF_DAY, 23);
                _myCalendar.set(Calendar.MINUTE, 59);
                _myCalendar.set(Calendar.SECOND, 59);
                _to = (int) (_myCalendar.getTimeInMillis() / 1000);

                _myCalendar.set(Calendar.HOUR_OF_DAY, 0);
                _myCalendar.set(Calendar.MINUTE, 0);
                _myCalendar.set(Calendar.SECOND, 0);
                _from = (int) ((_myCalendar.getTimeInMillis() + 0) / 1000);

                // The buttons stay disabled until onHistoryReceive turns them back on.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _tvFrom.setText(_format.format(_from * 1000L));
                        _tvTo.setText(_format.format(_to * 1000L));
                        setButtonClickable(_bNext, false);
                        setButtonClickable(_bPrev, false);
                        setButtonClickable(_bDownload, false);
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1", _deviceId, String.valueOf(_from), String.valueOf(_to), "0", "48"));
                    }
                });

            }
        };


        findViewById(R.id.pickDate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens on the day held in _myCalendar, which is the day last picked or today at
                // first use.
                new DatePickerDialog(getActivity(), R.style.DialogTheme, dateFrom, _myCalendar
                        .get(Calendar.YEAR), _myCalendar.get(Calendar.MONTH),
                        _myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        registerClickEffect(findViewById(R.id.pickDate));

        _bDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without both permissions the PDF is made later, from onRequestPermissionsResult,
                // once every asked permission is granted.
                if (havePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    generatePDF();
                } else {
                    checkPermissions(PERMISSION_REQUEST_CODE, false, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        });

        _listTemperatureHistory = (RecyclerView) findViewById(R.id.listTemperatureHistory);
        _listTemperatureHistory.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void fillData() {
        // A null history list means there is nothing to show, so the current rows stay.
        if (_lastDeviceData == null) return;
        // Filtering runs on the calling thread; only the adapter update is posted.
        final List<DeviceData> filteredData = getFilteredData();
        post(new Runnable() {
            @Override
            public void run() {
                // An existing adapter is cleared and refilled in place; the first call creates it
                // with the filtered list.
                if (_listTemperatureHistory.getAdapter() instanceof AdapterDeviceTemperatureHistory) {
                    ((AdapterDeviceTemperatureHistory) _listTemperatureHistory.getAdapter()).clear();
                    for (DeviceData item : filteredData) {
                        ((AdapterDeviceTemperatureHistory) _listTemperatureHistory.getAdapter()).addItem(item);
                    }
                } else if (!(_listTemperatureHistory.getAdapter() instanceof AdapterDeviceTemperatureHistory)) {
                    _listTemperatureHistory.setAdapter(new AdapterDeviceTemperatureHistory(filteredData));
                }
            }
        });
    }

    /**
     * Walks the readings in list order and keeps the first one seen for each hour not yet blocked.
     * With spacing 3, readings at hours 0, 1, 2, 3 and 4 keep 0 (blocking 1 and 2), skip 1 and 2,
     * keep 3 (blocking 4 and 5), then skip 4.
     */
    private List<DeviceData> getFilteredData() {
        List<DeviceData> out = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        List<Long> filtered = new ArrayList<>();
        for (DeviceData item : _lastDeviceData) {
            calendar.setTimeInMillis(item.getTime() * 1000L);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The key is the hour of day alone, not the date, so readings from the same hour on
            // different days share one key.
            long hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (_filterOffset == 1) {
                if (filtered.contains(hour)) continue;
                filtered.add(hour);
                out.add(item);
            } else {
                if (filtered.contains(hour)) continue;
                // Blocks the following spacing minus one hours. Near midnight the values pass 23:
                // hour 22 with spacing 3 blocks 23 and 24, and 24 matches no reading, so blocking
                // does not wrap round to early hours.
                for (int i = 1; i < _filterOffset; i++) {
                    filtered.add(hour + i);
                }
                filtered.add(hour);
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Only selection 0 is passed in the code shown. Any value other than 0 or 1 leaves the range
     * and filter type as they were, yet still sends the request.
     */
    private void onFilterTypeSelect(int selection) {
        setButtonClickable(_bNext, false);
        setButtonClickable(_bPrev, false);
        setButtonClickable(_bDownload, false);

        System.out.println("onFilterTypeSelect : " + selection);
        Calendar calendar = Calendar.getInstance();
        switch (selection) {
            case 0:
                _filterType = FilterType.DAY;
                _tvTo.setVisibility(View.VISIBLE);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                _to = (int) (calendar.getTimeInMillis() / 1000);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                _from = (int) (calendar.getTimeInMillis() / 1000);
                break;

            case 1:
                _filterType = FilterType.WEEK;
                _tvTo.setVisibility(View.VISIBLE);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                _to = (int) (calendar.getTimeInMillis() / 1000);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                _from = (int) (calendar.getTimeInMillis() / 1000);

                // The week range ends at the end of today and starts the filter type's offset in
                // days before today's midnight.
                _from = _from - _filterType.getOffset() * 86400;
                break;

        }

        // Posted so that the label updates and the request happen after the range fields are set.
        post(new Runnable() {
            @Override
            public void run() {
                _tvFrom.setText(_format.format(_from * 1000L));
                _tvTo.setText(_format.format(_to * 1000L));
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1", _deviceId, String.valueOf(_from), String.valueOf(_to), "0", "48"));
            }
        });
    }

    private void onDateChange(boolean next) {
        synchronized (this) {
            if (next) {
                // Moves _to forward by the offset, then rounds down to that day's midnight. When
                // the range ends today, a positive offset lands on a later day that starts after
                // now, so "next" does nothing.
                _dateSelection.setTimeInMillis((_to + _filterType.getOffset() * 86400L) * 1000L);
                _dateSelection.set(Calendar.HOUR_OF_DAY, 0);
                _dateSelection.set(Calendar.MINUTE, 0);
                _dateSelection.set(Calendar.SECOND, 0);
                _dateSelection.set(Calendar.MILLISECOND, 0);
                if (_dateSelection.getTimeInMillis() > System.currentTimeMillis()) return;
                // "Previous" has no lower bound and can move back without limit.
                _from = _from + _filterType.getOffset() * 86400;
                _to = _to + _filterType.getOffset() * 86400;
            } else {
                _from = _from - _filterType.getOffset() * 86400;
                _to = _to - _filterType.getOffset() * 86400;
            }

            post(new Runnable() {
                @Override
                public void run() {
                    _tvFrom.setText(_format.format(_from * 1000L));
                    _tvTo.setText(_format.format(_to * 1000L));
                }
            });
            // Each tap cancels the pending request and schedules a new one with a delay of 1000,
            // so quick taps send only the last range.
            if (_temperaturesTask != null) {
                _temperaturesTask.cancel(true);
                _temperaturesTask = null;
            }
            _temperaturesTask = ThreadPoolManager.getInstance().scheduleGeneral(new Runnable() {
                @Override
                public void run() {
                    setButtonClickable(_bNext, false);
                    setButtonClickable(_bPrev, false);
                    setButtonClickable(_bDownload, false);
                    HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1", _deviceId, String.valueOf(_from), String.valueOf(_to), "0", "48"));
                }
            }, 1000);
        }
    }

    private void showTemperatureSequence() {
        post(new Runnable() {
            @Override
            public void run() {
                // Stops a second dialog from opening while one is already shown.
                if (_fragmentTemperaturesSeq != null && _fragmentTemperaturesSeq.isVisible()) {
                    return;
                }
                _fragmentTemperaturesSeq = FragmentTemperatureSequence.newInstance(_filterOffset);
                _fragmentTemperaturesSeq.show(getActivity().getSupportFragmentManager(), "_fragmentTemperaturesSeq");
            }
        });
    }

    private void onTemperatureFilter(int value) {
        // Only the stored data is refiltered; no new request is sent.
        _filterOffset = value;
        fillData();
    }

    /**
     * Clears the previous list in place before replacing it. The constructor keeps a copy of the
     * list it is given, so the caller's list stays as it was.
     */
    private void onHistoryReceive(List<DeviceData> history) {
        if (_lastDeviceData != null) {
            _lastDeviceData.clear();
        }
        // The new list is kept without a copy, so the next history clears that list in place.
        _lastDeviceData = history;
        fillData();
        // Re-enables the buttons that every request path disabled.
        setButtonClickable(_bNext, true);
        setButtonClickable(_bPrev, true);
        setButtonClickable(_bDownload, true);
    }

    private void generatePDF() {
        // creating an object variable
        // for our PDF document.
        PdfDocument pdfDocument = new PdfDocument();

        // two variables for paint "paint" is used
        // for drawing shapes and we will use "title"
        // for adding text in our PDF file.
        Paint paint = new Paint();
        Paint title = new Paint();

        // Half the header height, 45, which sets the footer band height and the footer text
        // position.
        int bitmapCenterH = bitmapsizeh / 2;


        // we are adding page info to our PDF file
        // in which we will be passing our pageWidth,
        // pageHeight and page number and after that
        // we are calling it to create our PDF.
        PdfDocument.PageInfo myPageInfo = new PdfDocument.PageInfo.Builder(pagewidth, pageHeight, currentpage).create();
        PdfDocument.Page myPage = pdfDocument.startPage(myPageInfo);

        // creating a variable for canvas
        // from our page of PDF.
        Canvas canvas = myPage.getCanvas();

        // Title baseline at 90 + 50 = 140.
        int titleBase = bitmapsizeh + margin;

        // below line is used to draw our image on our PDF file.
        // the first parameter of our drawbitmap method is
        // our bitmap
        // second parameter is position from left
        // third parameter is position from top and last
        // one is our variable for paint.
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.background_color_white));

        canvas.drawBitmap(scaledbmp, 0, 0, paint);

        // below line is used for adding typeface for
        // our text which we will be adding in our PDF file.
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // below line is used for setting text color
        // which we are using to draw a text on PDF file.
        title.setColor(ContextCompat.getColor(getActivity(), R.color.library_color_red));

        // below line is used for setting text
        // size which we are using to draw a text on PDF file.
        title.setTextSize(20);

        // Footer date of the range end at x = 595 - 180 = 415 and baseline 842 - 45 - 10 = 787.
        canvas.drawText("Date: " + (formatDate.format(Long.valueOf(_to * 1000L))), pagewidth - 180, pageHeight - bitmapCenterH - 10, title);
        title.setTextSize(20);
        title.setTextAlign(Paint.Align.CENTER);
        title.setColor(ContextCompat.getColor(getActivity(), R.color.library_color_black));
        // The page count is fixed at one of one, because only one page is started.
        canvas.drawText("Page: " + 1 + "/" + 1, pagewidth / 2, pageHeight - bitmapCenterH - 10, title);

        title.setTextSize(40);
        title.setTextAlign(Paint.Align.CENTER);
        // below line is sued for setting
        // our text to center of PDF.
        canvas.drawText(_instance.getTitle() , pagewidth/2, titleBase, title);

        title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        title.setColor(ContextCompat.getColor(getActivity(), R.color.library_color_black));
        title.setTextAlign(Paint.Align.LEFT);
        title.setTextSize(18);
        // The first row's baseline is 180, 40 below the title.
        int y = titleBase + 40;

        int counting = 0;
        Calendar calendar = Calendar.getInstance();
        // The filter keys on hour of day, so there are at most 24 rows. The 24th row's baseline is
        // 180 + 23 × 25 = 755, which keeps it above the footer text at 787.
        for (DeviceData item : getFilteredData()) {
            counting++;
            calendar.setTimeInMillis(item.getTime() * 1000L);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            String textFormat = "";
            textFormat += (String.format("%3s" , String.valueOf(counting) + "."));
            // One-digit indexes get an 18-wide date field and larger ones a 17-wide field.
            if (counting < 10) {
                textFormat += (String.format("%18s" , formatDate.format(Long.valueOf(calendar.getTimeInMillis()))));
            } else {
                textFormat += (String.format("%17s", formatDate.format(Long.valueOf(calendar.getTimeInMillis()))));
            }
            textFormat += (String.format("%20s" , formatTime.format(Long.valueOf(calendar.getTimeInMillis()))));
            textFormat += (String.format("%35s" ,String.valueOf(item.getTemprature()) + "°C"));

            canvas.drawText(textFormat, 70, y, title);
            y += 25;
        }

        paint.setColor(ContextCompat.getColor(getActivity(), R.color.library_color_red));

        // Footer band from 797 to 842, drawn after the text, so it ends 10 points below the footer
        // baseline.
        canvas.drawRect(0, pageHeight, pagewidth, pageHeight - bitmapCenterH, paint);

        pdfDocument.finishPage(myPage);

        // below line is used to set the name of
        // our PDF file and its path.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Dorveria_print_" + formatDateForFile.format(Long.valueOf(_to * 1000L)) + "_" + _filterOffset + ".pdf");

        // FileOutputStream overwrites an existing file. On an IOException the trace is printed and
        // sharing still goes ahead with whatever the file holds.
        try {
            // after creating a file name we will
            // write our PDF file to that location.
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdfDocument.writeTo(out);
            }
        } catch (IOException e) {
            // below line is used
            // to handle error
            e.printStackTrace();
        }

        // after storing our pdf to that
        // location we are closing our PDF file.
        pdfDocument.close();


        // FileProvider needs a provider declared in the manifest under this exact authority, the
        // package name plus ".provider"; otherwise this call throws.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "You receive attachment");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Result order follows the request order, which holds only the permissions that were
        // missing: write then read, or just the one missing. The PDF is made only when every
        // asked permission is granted.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            boolean WRITE_EXTERNAL_STORAGEAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean READ_EXTERNAL_STORAGEAccepted = grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED;


            if (WRITE_EXTERNAL_STORAGEAccepted && READ_EXTERNAL_STORAGEAccepted)
                generatePDF();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // BROADCAST INGOING
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
        switch (type) {
            case NONE:
                break;
            case ON_TEMPERATURE_FILTER_SELECT:
                // For this type, data must be a boxed int, the hour spacing chosen in
                // FragmentTemperatureSequence.
                onTemperatureFilter((int) data);
                break;
            case DEVICEDATA_DATA_HISTORY:
                // For this type, data must be the device history list; it replaces the stored
                // data.
                onHistoryReceive((List<DeviceData>) data);
                break;

        }
        // Returns true for every type, including ones it ignores.
        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {
        // No network broadcast is handled here; every type falls to the default case.
        switch (type) {
            default:
                break;
        }
        return true;
    }

}
