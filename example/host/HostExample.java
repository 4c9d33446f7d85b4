/*
 * Runs the calendar and camera modules end to end on one device set up by Device, with
 * AmapRestServer running and every reply printed by PrintingCallback. The calendar part inserts an
 * event after allowing permissions. It then queries, updates, changes reminders and deletes, using
 * the id from the insert reply. The camera part opens the screen, allows its permissions and waits
 * for the area and weather rows to fill. It then clicks cameraBtn and cancelBtn and forwards the
 * screen's result to the host.
 */
package host;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.calendar.CalebdarPlug;
import com.wh.watermarkphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AmapRestServer;

/**
 * The host's part, run under Robolectric: both modules on a host Activity, each JS method called
 * once with an options object, permission and activity results forwarded, and every object a
 * callback receives printed. Start it with `mvn -B -ntp test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        Device.install();
        AmapRestServer amap = AmapRestServer.start();
        // Set before either part runs, so a last GPS fix already exists when the camera screen
        // comes up.
        Device.setPosition(30.2638, 120.1233);
        try {
            calendar();
            camera();
        } finally {
            // Stopped in finally so that a failing step still stops the server.
            amap.stop();
        }
    }

    private void calendar() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        CalebdarPlug calendar = host.register(new CalebdarPlug());

        PrintingCallback insert = new PrintingCallback("insertCalendar");
        calendar.insertCalendar(JSONObject.parseObject("{title:'验收会议',description:'三号楼外墙',"
                + "startTime:'2026-12-18 09:00:00',endTime:'2026-12-18 10:30:00',allday:false,"
                + "timeZone:'Asia/Shanghai',location:'西湖区',hasAlarm:true,"
                + "repeat:{freq:'WEEKLY',count:4},minutes:[15,60]}"), insert);
        // The calendar permissions are asked for first; the user allows them.
        Device.answerPermissions(host, true);
        // The id comes from the last object the insert callback got, which only exists after the
        // permission answer above; the key is spelled calendatId as the module replies with it.
        long id = insert.last().getLongValue("calendatId");

        calendar.queryCalendar(idOptions(id), new PrintingCallback("queryCalendar"));
        JSONObject update = idOptions(id);
        update.put("title", "验收会议（改期）");
        update.put("startTime", "2026-12-19 14:00:00");
        update.put("endTime", "2026-12-19 15:00:00");
        calendar.updateCalendar(update, new PrintingCallback("updateCalendar"));
        JSONObject reminders = idOptions(id);
        // The event was inserted with reminders 15 and 60; this asks for a single 5-minute one
        // instead.
        reminders.put("minutes", new int[]{5});
        calendar.updateReminder(reminders, new PrintingCallback("updateReminder"));
        calendar.deleteReminder(idOptions(id), new PrintingCallback("deleteReminder"));
        calendar.deleteCalendar(idOptions(id), new PrintingCallback("deleteCalendar"));
    }

    private static JSONObject idOptions(long id) {
        JSONObject options = new JSONObject();
        options.put("calendatId", id);
        return options;
    }

    private void camera() {
        CameraScreen screen = CameraScreen.open(CameraScreen.pageOptions());
        // The camera screen asks for camera, storage and location; the user allows them.
        Device.answerPermissions(screen.activity, true);
        // Polls until weather (33) has content and area (22) no longer shows the content
        // pageOptions gave it. The return value is ignored, so the prints below show whatever the
        // rows hold after at most 10 s.
        Device.waitFor(() -> !screen.option(33).getContent().isEmpty()
                && !"未定位".equals(screen.option(22).getContent()));
        System.out.println("area option (22) -> " + screen.option(22).getContent());
        System.out.println("weather option (33) -> " + screen.option(33).getContent());
        // cameraBtn and then cancelBtn are clicked in this order; the result they leave on the
        // screen is what returnResult hands to WHModule and so to the openCamera callback.
        screen.activity.findViewById(R.id.cameraBtn).performClick();
        screen.activity.findViewById(R.id.cancelBtn).performClick();
        screen.returnResult();
    }
}
