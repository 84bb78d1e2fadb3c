/*
 * Builds the dashboard screen: a news teaser, a vehicle count, one progress ring per document
 * category, two calculator shortcuts and an auto-cycling ad slider. During onCreateView, the
 * latest news item comes from the JSON saved under the modellist preference, and vehicle and
 * per-category counts come from one open/close session on the database. Each ring's maximum is the
 * vehicle count and its progress is the matching category count; it is coloured red below half the
 * fleet and green otherwise. Taps either start MainActivity with a position extra or swap a
 * calculator fragment into the host's container_body, and slide taps toast the slide's name.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements BaseSliderView.OnSliderClickListener {

    LinearLayout allVehicles, allVehiclesAgain;
    LinearLayout fuelCalLayout, emiCalLayout ;
    LinearLayout newsSection;

    TextView vehicleCount, vehicleCountAgain, titleTv, descriptionTv;

    /**
     * One ring per document category; each is later scaled against the total number of vehicles
     * and fed from its own CountN key of the database counts.
     */
    DonutProgress insuranceProgress,rcBookProgress, loanDocProgress, fitnessCertProgress,licenseProgress,repassingProgress,otherProgress,pucBookProgress;

    private SlidingUpPanelLayout slidingLayout;

    private SliderLayout adSlider;
    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // All views are looked up here, before the data binding and listeners below, which use
        // these fields directly.
        slidingLayout = (SlidingUpPanelLayout) rootView.findViewById( R.id.sliding_layout );
        adSlider = (SliderLayout)rootView.findViewById(R.id.slider);

        vehicleCount = (TextView)rootView.findViewById(R.id.vehicleCount);
        vehicleCountAgain = (TextView)rootView.findViewById(R.id.vehicleCountAgain);
        titleTv = (TextView)rootView.findViewById(R.id.titleTv);
        descriptionTv = (TextView)rootView.findViewById(R.id.descriptionTv);
        newsSection = (LinearLayout)rootView.findViewById(R.id.newsSection);
        allVehicles = (LinearLayout)rootView.findViewById(R.id.allVehicles);
        allVehiclesAgain = (LinearLayout)rootView.findViewById(R.id.allVehiclesAgain);
        fuelCalLayout = (LinearLayout)rootView.findViewById(R.id.fuelCalLayout);
        emiCalLayout = (LinearLayout)rootView.findViewById(R.id.emiCalLayout);

        insuranceProgress = (DonutProgress)rootView.findViewById(R.id.insuranceProgress);
        rcBookProgress = (DonutProgress)rootView.findViewById(R.id.rcBookProgress);
        pucBookProgress = (DonutProgress)rootView.findViewById(R.id.pucBookProgress);
        loanDocProgress = (DonutProgress)rootView.findViewById(R.id.loanDocProgress);
        fitnessCertProgress = (DonutProgress)rootView.findViewById(R.id.fitnessCertProgress);
        licenseProgress = (DonutProgress)rootView.findViewById(R.id.licenseProgress);
        repassingProgress = (DonutProgress)rootView.findViewById(R.id.repassingProgress);
        otherProgress = (DonutProgress)rootView.findViewById(R.id.otherProgress);

        // Any failure in this block is only logged, so the news views keep whatever text the
        // layout gives them. Failures include a missing or malformed preference, a news array
        // without entries, or a missing key.
        String json;
        try {
            json= Config.getSharedPreferences(getActivity(),"modellist");
            JSONObject jsonObject = new JSONObject(json);
            JSONArray newsArray = jsonObject.getJSONArray("news");
            // Only the first entry of the news array is shown in the teaser.
            JSONObject object=(JSONObject)newsArray.get(0);
            titleTv.setText(object.getString("news_title"));
            String desc = object.getString("news_description");
            // Long descriptions are cut to their first 37 characters plus three dots, giving
            // exactly 40. For example, a 55-character description becomes 37 characters and ...,
            // while one of 40 or fewer stays whole.
            if(desc.length()>40){
                desc = desc.substring(0,37)+"...";
            }
            descriptionTv.setText(desc);
        }catch (Exception ex){
            Log.e("Exception","Exception: "+ex.getMessage());
        }

        // Tapping the news teaser starts a new MainActivity with position 3, while the vehicle
        // tiles and document rings below pass position 1.
        newsSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 3);
                startActivity(intent);
            }
        });


        // The calculator tiles replace whatever fragment sits in the host activity's
        // container_body, and the transaction is committed without a back-stack entry.
        fuelCalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new FuelCalculatorFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_body, fragment);
                fragmentTransaction.commit();

            }
        });


        emiCalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new EmiCalculatorFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_body, fragment);
                fragmentTransaction.commit();

            }
        });

        // Every document ring starts MainActivity with position 1, the same as the vehicle tiles,
        // whichever category was tapped.
        insuranceProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        rcBookProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        pucBookProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        loanDocProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        fitnessCertProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        licenseProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        repassingProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        otherProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });


        // The database is opened before both queries and closed right after, so the list and
        // counts come from one session. Each count must be a numeric string for the
        // Integer.parseInt calls below.
        DAL dal=new DAL(getActivity());
        dal.openDB();
        ArrayList<HashMap<String,String>> vehicleList = dal.getAllVehicles();
        HashMap<String,String> counts = dal.getAllCounts();

        dal.closeDB();

        // Both vehicle count labels show the same number, the size of the vehicle list.
        vehicleCount.setText(vehicleList.size()+"");
        vehicleCountAgain.setText(vehicleList.size()+"");

        // Each ring gets the fleet size as its maximum and its category count as progress, so it
        // fills in proportion to how many vehicles have that document. The colour step is skipped
        // for an empty fleet to avoid dividing by zero, which leaves the ring's default finished
        // colour.
        insuranceProgress.setMax(vehicleList.size());
        // Insurance reads Count1 and rcBook reads Count2. The remaining pairing is loan Count3,
        // fitness Count4, repassing Count5, other Count6, PUC Count7 and license Count8, which
        // does not follow the order the rings are declared in.
        insuranceProgress.setProgress(Integer.parseInt(counts.get("Count1")));
        if (vehicleList.size()!=0) {
            // perc is an integer percent, truncated. With 7 vehicles, a count of 3 gives 300/7 =
            // 42 and the ring turns red, while a count of 4 gives 57 and it turns green. Exactly
            // half, such as 2 of 4, gives 50 and counts as green.
            int perc = Integer.parseInt(counts.get("Count1")) * 100 / vehicleList.size();
            if (perc < 50f) {
                insuranceProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                insuranceProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }

        rcBookProgress.setMax(vehicleList.size());
        rcBookProgress.setProgress(Integer.parseInt(counts.get("Count2")));
        if (vehicleList.size()!=0) {
            int perc = Integer.parseInt(counts.get("Count2")) * 100 / vehicleList.size();
            if (perc < 50f) {
                rcBookProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                rcBookProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }


        loanDocProgress.setMax(vehicleList.size());
        loanDocProgress.setProgress(Integer.parseInt(counts.get("Count3")));
        if (vehicleList.size()!=0) {
            // The division is done in int before widening to float, so perc here truncates exactly
            // like the int version above and the 50 threshold behaves the same.
            float perc = Integer.parseInt(counts.get("Count3")) * 100 / vehicleList.size();
            if (perc < 50f) {
                loanDocProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                loanDocProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }


        fitnessCertProgress.setMax(vehicleList.size());
        fitnessCertProgress.setProgress(Integer.parseInt(counts.get("Count4")));
        if (vehicleList.size()!=0) {
            float perc = Integer.parseInt(counts.get("Count4")) * 100 / vehicleList.size();
            if (perc < 50f) {
                fitnessCertProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                fitnessCertProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }


        repassingProgress.setMax(vehicleList.size());
        repassingProgress.setProgress(Integer.parseInt(counts.get("Count5")));
        if (vehicleList.size()!=0) {
            float perc = Integer.parseInt(counts.get("Count5")) * 100 / vehicleList.size();
            if (perc < 50f) {
                repassingProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                repassingProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }


        otherProgress.setMax(vehicleList.size());
        otherProgress.setProgress(Integer.parseInt(counts.get("Count6")));
        if (vehicleList.size()!=0) {
            float perc = Integer.parseInt(counts.get("Count6")) * 100 / vehicleList.size();
            if (perc < 50f) {
                otherProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                otherProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }



        pucBookProgress.setMax(vehicleList.size());
        pucBookProgress.setProgress(Integer.parseInt(counts.get("Count7")));
        if (vehicleList.size()!=0) {
            float perc = Integer.parseInt(counts.get("Count7")) * 100 / vehicleList.size();
            if (perc < 50f) {
                pucBookProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                pucBookProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }


        licenseProgress.setMax(vehicleList.size());
        licenseProgress.setProgress(Integer.parseInt(counts.get("Count8")));
        if (vehicleList.size()!=0) {
            float perc = Integer.parseInt(counts.get("Count8")) * 100 / vehicleList.size();
            if (perc < 50f) {
                licenseProgress.setFinishedStrokeColor(Color.parseColor("#ff0000"));
            } else {
                licenseProgress.setFinishedStrokeColor(Color.parseColor("#5bb75b"));
            }
        }

        // Three ad images keyed by a short name; the name becomes the slide's extra and is what
        // onSliderClick shows.
        HashMap<String,String> url_maps = new HashMap<String, String>();
        url_maps.put("Ad1", "http://media.example/slider/ad1.jpg");
        url_maps.put("Ad2", "http://media.example/slider/ad2.jpg");
        url_maps.put("Ad3", "http://media.example/slider/ad3.jpg");

        // HashMap iteration order is unspecified, so the slides are not guaranteed to appear in
        // Ad1, Ad2, Ad3 order.
        for(String name : url_maps.keySet()){
            DefaultSliderView sliderView = new DefaultSliderView(getActivity());
            sliderView
                    .image(url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);

            //add your extra information
            sliderView.bundle(new Bundle());
            // A fresh bundle is attached first, so this put has a bundle to write into;
            // onSliderClick reads the same extra key back.
            sliderView.getBundle()
                    .putString("extra",name);

            // One slide is added per map entry, so the slider ends up with three slides.
            adSlider.addSlider(sliderView);
        }



        // The two vehicle-count tiles carry identical handlers, each starting a new MainActivity
        // with position 1.
        allVehicles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        allVehiclesAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),MainActivity.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            }
        });

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The slider's auto-cycle timer runs until stopped, so it ends with this view.
        adSlider.stopAutoCycle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Toast.makeText(getActivity(),slider.getBundle().get("extra") + "",Toast.LENGTH_SHORT).show();
    }
}
