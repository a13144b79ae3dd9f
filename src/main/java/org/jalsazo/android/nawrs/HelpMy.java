/*
 * Shows a help screen with a toolbar whose up arrow closes the activity. onCreate inflates the
 * layout, looks up its text views and fills them with fixed help paragraphs. It also builds a
 * styled contact block in which each label is drawn red and bold. The link text view doubles as
 * its own target: a tap opens whatever text it shows as a URL. onOptionsItemSelected handles only
 * the up arrow, which finishes the activity.
 */
package org.jalsazo.android.nawrs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.jalsazo.R;

public class HelpMy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpmy);
        // The toolbar must be installed as the support action bar before the next call. Otherwise
        // getSupportActionBar has no bar to return and the chained call fails.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarzz);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is delivered to onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Every id must exist in the helpmy layout. A missing one gives null and a crash at its
        // first setText or setTextColor.
        TextView znjar = (TextView) findViewById(R.id.melody);
        TextView text1 = (TextView) findViewById(R.id.melody1);
        TextView text3 = (TextView) findViewById(R.id.melody3);
        TextView text5 = (TextView) findViewById(R.id.melody5);
        TextView text7 = (TextView) findViewById(R.id.melody7);
        TextView text9 = (TextView) findViewById(R.id.melody9);
        TextView text11 = (TextView) findViewById(R.id.melody11);
        TextView text13 = (TextView) findViewById(R.id.melody13);
        TextView text15 = (TextView) findViewById(R.id.melody15);
        TextView text17 = (TextView) findViewById(R.id.melody17);
        TextView text19 = (TextView) findViewById(R.id.melody19);
        TextView text21 = (TextView) findViewById(R.id.melody21);
        TextView text23 = (TextView) findViewById(R.id.melody23);
        // Declared final so the anonymous click listener below can read it.
        final TextView mail=(TextView)findViewById(R.id.mail);
        // The displayed text is also the address opened on click, so editing this string changes
        // the link target.
        mail.setText("https://chat.example/");
        // The colour is an ARGB literal whose leading ff makes it fully opaque.
        mail.setTextColor( 0xff145ddb  );
        // znjar only gets a colour here. Its text comes from the layout.
        znjar.setTextColor(0xffe71c1c );
        text1.setText("اول برنامج دردشة عربي ببرمجة وخبرة سورية\n1-غرف دردشة\n2-دردشة خاصة\n3-ارسال صور وملفات اخرى\n4-شكل جديد للتواصل الاجتماعي\n");
        text3.setText("نحن مجموعة من المطورين السورين\nنعمل على ابراز الخبرة السورية حول العالم\nهدفنا توفير وسيلة دردشة سهلة ومجانية للجميع\n");
        text5.setText("تعتمد خوادم Zngar\nعلى منصات تشغيل امنة وبروتوكلات محمية\nويتم مراقبة حالة النظام بشكل دوري\nولم يتم تسجيل اي خرق لانظمتنا مسبقا\nيمكنك تغيير كلمة مرور حسابك من اكتشاف خدمات بأي وقت\n");
        text7.setText("يمكنك اضافة صديق\nعن طريق الرمز الموضوع في اعلى التوب بار\nعندما تكون في صفحة جهات الاتصال فقط\nولا يمكنك ارسال اي شيئ لحين يتم قبول الاضافة من الطرف الاخر\n");
        text9.setText("لدخول غرفة جديدة\nعن طريق الرمز الموضوع في التوب بار\nعندما تكون في صفحة غرف الدردشة\nتضع اسم الغرفة مثال تعارف\nواسمك الذي سوف تدخله به للغرفة\nوكلمة المرور في حال تم وضع كلمة مرور للغرفة ولكن يجب ان تعرفها مسبقا\nملاحظة لا داعي لوضع روابط مخدم الغرفة في اسم الغرفة فقط اسم الغرفة\n");
        text11.setText("من الممكن لأي مشترك ان يقوم بحجز غرفة\nخاصة به عن طريق اكتشاف خدمات والنقاط من \nانشاء غرفة دردشة وتكلفة حجز الغرفة عشرين نقطة\nعند انشائك للغرفة تحصل على بوت ميلودي للفلترة والتسلية والالعاب والحماية\n");
        text13.setText("ان خدمة النقاط المتطورة على Zngar\nتساعدك في تميز حسابك او انشاء غرف دردشة او ارسال اعلانات عن طريق خوادمنا او ارسال \nتحية خاصة بك يمكنك معرفة المزيد حول النقاط عبر ارسال رسالة خاصة الى \nمخدم انفو للنقاط والتنبيهات تكتب فيها كلمة (مساعدة)\n");
        text15.setText("كيف يمكنني الحصول على نقاط!\nبامكانك جمع النقاط بعدة طرق \nاما عن طريق دخولك لغرف الدردشة المتاحة وارسال 1000 رسالة في الدردشة العامة\nوستحصل على نقطة مجانا لا يمكنك جمع اكثر من نقطة في اليوم الواحد#\n\nاو عن طريق شراء نقاط من احد اعضاء البرنامج\n\nسعر النقطة الواحدة 100 ليرة\n");
        text17.setText("بامكانك اغلاق الدردشة الخاصة على Zngar\nفي غرف الدردشة والاضافة بدون الحاجة الى الاستعانة ببلبوتات\nاما برسال كلمة سكر وفتح في غرفة الدردشة\nاو ارسال كلمة سكر وفتح الى مخدم اعلانات  \n");
        text19.setText("لتغير الفيزا كارت ما عليك سوا الضغط على الايقونة\nالموضوعة في اعلى التوب بار عندما تكون في قسم جهات الاتصال\nوبامكانك اضافة صورة خاصة بك ومعلومات اخرى\n");
        text21.setText("شرح مبسط لاكتشاف خدمات والنقاط\nعند فتح اكتشاف الخدمات قد تلاحظ بعض الخدمات مثل حجز لقب او ارسال تحية\nهذه الخدمات متاحة على حسابك ويمكن طلب الخدمة التي تريد \n\nيمكنك الاستفسار اكثر من احد اعضاء الفريق\n");
        // The builder mixes plain strings with styled SpannableStrings. Appending keeps each span,
        // so the finished text carries the styling of every piece.
        SpannableStringBuilder ss2 = new SpannableStringBuilder();
        ss2.append("Tel:+000 0000000000\n");
        SpannableString s2=new SpannableString("Omar:");
        // The span covers the whole label, from 0 to its length. For the five-character label that
        // is 0 to 5. Flags 0 apply the default span behaviour.
        s2.setSpan(new ForegroundColorSpan(Color.RED), 0, "Omar:".length(), 0);
        s2.setSpan(new StyleSpan(Typeface.BOLD), 0, "Omar:".length(), 0);
        ss2.append(s2);
        ss2.append("omar@mail.example\n");
        SpannableString s3=new SpannableString("Karim:");
        s3.setSpan(new ForegroundColorSpan(Color.RED), 0, "Karim:".length(), 0);
        s3.setSpan(new StyleSpan(Typeface.BOLD), 0, "Karim:".length(), 0);
        ss2.append(s3);
        ss2.append("karim@mail.example\n");
        ss2.append("لزيارة صفحتنا عبر الفيس بوك اضغط على الرابط");
        // The whole builder is set in one call so all appended spans reach the view together.
        text23.setText(ss2);
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mail.getText().toString()));
                // If no installed app can handle the URL, ActivityNotFoundException is caught and
                // swallowed. The tap then does nothing and the app does not crash.
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {

                }

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled: finish closes this screen and returns to the previous one
        // in the back stack. Any other item returns false so normal menu processing continues.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
