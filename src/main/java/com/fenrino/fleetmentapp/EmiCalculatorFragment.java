/*
 * When the button is pressed, reads a loan amount, a yearly interest rate in percent and a term in
 * months, then shows the monthly instalment, total interest and total amount payable. Each empty
 * field raises a snackbar and stops the calculation. Otherwise the values are parsed and run
 * through the amortised-instalment formula.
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

import java.text.DecimalFormat;

public class EmiCalculatorFragment extends Fragment {


    EditText emiLoanAmount;
    EditText emiIntRate;
    EditText emiTimePeriod;

    Button calculateBtn;

    String loan, rate, time;

    TextView loanEmiTV;
    TextView totalIntTV;
    TextView totalPayTV;

    boolean isValid = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_emi_calculator, container, false);

        emiLoanAmount = (EditText) rootView.findViewById(R.id.emiLoanAmount);
        emiIntRate = (EditText) rootView.findViewById(R.id.emiIntRate);
        emiTimePeriod = (EditText) rootView.findViewById(R.id.emiTimePeriod);
        calculateBtn = (Button) rootView.findViewById(R.id.calculateBtn);
        loanEmiTV = (TextView) rootView.findViewById(R.id.loanEmiTV);
        totalIntTV = (TextView) rootView.findViewById(R.id.totalIntTV);
        totalPayTV = (TextView) rootView.findViewById(R.id.totalPayTV);

        calculateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loan = emiLoanAmount.getText().toString();
                rate = emiIntRate.getText().toString();
                time = emiTimePeriod.getText().toString();

                // This is reset on every click because the flag is a field. A false left over from
                // an earlier click would otherwise block every later calculation.
                isValid = true;

                // All three checks run, so each empty field gets its own snackbar message.
                if (loan.equalsIgnoreCase("")) {
                    isValid = false;
                    Config.showSnackBar(getActivity(), "Must Enter Loan Amount");
                }

                if (rate.equalsIgnoreCase("")) {
                    isValid = false;
                    Config.showSnackBar(getActivity(), "Must Enter Rate of Interest");
                }

                if (time.equalsIgnoreCase("")) {
                    isValid = false;
                    Config.showSnackBar(getActivity(), "Must Enter Time in Months");
                }

                if (isValid) {

                    // The loan and the months go through Integer.parseInt, so they must be whole
                    // numbers. The rate may have decimals.
                    int p = Integer.parseInt(loan);
                    double r = Double.parseDouble(rate);
                    int n = Integer.parseInt(time);

                    // yearly percentage to monthly fraction
                    r = r / 12 / 100;

                    // Example: p 100000 and rate 12 give r 0.01. With n 12, (1.01)^12 is about
                    // 1.1268, so emi is about 1126.83 / 0.12683, roughly 8884.88.
                    double emi = (p * r * Math.pow(1 + r, n)) / (Math.pow(1 + r, n) - 1);
                    // At rate 0 the formula is 0/0, so the loan is split evenly over the months.
                    if (r == 0) {
                        emi = (double) p / n;
                    }

                    DecimalFormat numberFormat = new DecimalFormat("#0.00");

                    String emiLoan = numberFormat.format(emi);

                    loanEmiTV.setText("EMI Per Month is: " + emiLoan);

                    // The cast drops the fraction. In the example, 12 * 8884.88 - 100000 is about
                    // 6618.56, which is shown as 6618.
                    int totalInt = (int) (n * emi - p);

                    totalIntTV.setText("Total Interest is: " + totalInt);

                    // 12 * 8884.88 is about 106618.56, which is shown as 106618.
                    int totalPay = (int) (n * emi);

                    totalPayTV.setText("Amount to be paid is: " + totalPay);
                }
            }
        });

        return rootView;
    }
}
