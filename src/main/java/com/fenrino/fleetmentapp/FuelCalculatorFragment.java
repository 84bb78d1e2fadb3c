/*
 * Reads fuel price, litres bought and start and end odometer readings, and on a button press shows
 * two whole-number results: kilometres per litre and fuel cost per kilometre. The click listener
 * copies the four field texts into the string fields and checks each one for emptiness. It only
 * computes when all four are filled. Each empty field raises its own snackbar, so one click can
 * show several.
 */
package com.fenrino.fleetmentapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FuelCalculatorFragment extends Fragment{

    EditText fuelPrice, startKm, endKm, fuelLiter;
    Button calculateBtn;
    TextView averageTv, costKMTV;
    String price,liter,sk,ek;
    boolean isValid=true;

    public FuelCalculatorFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fuel_calculator, container, false);

        fuelPrice=(EditText)rootView.findViewById(R.id.fuelPrice);
        fuelLiter=(EditText)rootView.findViewById(R.id.fuelLiter);
        startKm=(EditText)rootView.findViewById(R.id.startKm);
        endKm=(EditText)rootView.findViewById(R.id.endKm);

        calculateBtn=(Button)rootView.findViewById(R.id.calculateBtn);

        averageTv=(TextView)rootView.findViewById(R.id.averageTv);
        costKMTV=(TextView)rootView.findViewById(R.id.costKMTV);

        calculateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                price=fuelPrice.getText().toString();
                liter=fuelLiter.getText().toString();
                sk=startKm.getText().toString();
                ek=endKm.getText().toString();
                // isValid is reset on every click; without this, one failed click would block
                // every later calculation.
                isValid=true;
                if(price.equalsIgnoreCase("")){
                    isValid=false;
                    Config.showSnackBar(getActivity(), "Must Enter Price");
                }
                if(liter.equalsIgnoreCase("")){
                    isValid=false;
                    Config.showSnackBar(getActivity(), "Must Enter Fuel Liters");
                }
                if(sk.equalsIgnoreCase("")){
                    isValid=false;
                    Config.showSnackBar(getActivity(), "Must Enter Start KM");
                }
                if(ek.equalsIgnoreCase("")){
                    isValid=false;
                    Config.showSnackBar(getActivity(), "Must Enter End KM");
                }
                // Integer.parseInt accepts whole numbers only, so text such as 95.5 throws
                // NumberFormatException here instead of showing a message.
                if(isValid){
                    int p=Integer.parseInt(price);
                    int l=Integer.parseInt(liter);
                    int s=Integer.parseInt(sk);
                    int e=Integer.parseInt(ek);
                    // Guards both divisions below: l divides the average and e - s divides the
                    // cost, so either being zero would throw ArithmeticException.
                    if(l==0 || e==s){
                        Config.showSnackBar(getActivity(), "Fuel Liters and Distance Must Not Be Zero");
                        return;
                    }
                    // Integer division truncates both results. For example, price 100, 10 litres,
                    // start 1000 and end 1450 give a distance of 450, an average of 450/10 = 45
                    // and a cost of (10*100)/450 = 2, not 2.22. An end reading below the start
                    // gives negative values.
                    int average = (e - s)/l;
                    averageTv.setText("Vehicle Average is: "+average);
                    int cost =(l*p)/(e-s);
                    costKMTV.setText("Cost per KM is: "+cost);
                }
            }
        });

        return rootView;
    }
}
