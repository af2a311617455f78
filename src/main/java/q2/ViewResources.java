/*
 * Each field is a static int that is not final, copied from the matching generated R id when the
 * class is first loaded, so readers get that id unless code assigns the field. The names cover the
 * sign-up form's text inputs, its buttons and progress bar, and one group of ids for each consent.
 */
package q2;

import com.tortetor.vox.R;

/** View ids by the names the sign-up screen reads, each set from R. */
public abstract class ViewResources {
    /**
     * Name, password and email inputs; the password and email inputs each have a repeat field
     * beside them.
     */
    public static int createnameinput = R.id.createnameinput;
    public static int createpasswordinput = R.id.createpasswordinput;
    public static int createrepeatpasswordinput = R.id.createrepeatpasswordinput;
    public static int createemailinput = R.id.createemailinput;
    public static int createrepeatemailinput = R.id.createrepeatemailinput;
    public static int create_account_button = R.id.create_account_button;
    public static int create_account_progress_bar = R.id.create_account_progress_bar;
    public static int create_account_cancel_button = R.id.create_account_cancel_button;
    /**
     * Each consent has a label id ending in _agree and a check id ending in _check; privacy, third
     * parties, marketing and partner also have a container id.
     */
    public static int create_account_terms_agree = R.id.create_account_terms_agree;
    public static int create_account_terms_check = R.id.create_account_terms_check;
    public static int privacy_agree_container = R.id.privacy_agree_container;
    public static int create_account_privacy_agree = R.id.create_account_privacy_agree;
    public static int create_account_privacy_check = R.id.create_account_privacy_check;
    public static int third_parties_agree_container = R.id.third_parties_agree_container;
    public static int create_account_third_parties_agree = R.id.create_account_third_parties_agree;
    public static int create_account_third_parties_check = R.id.create_account_third_parties_check;
    public static int marketing_agree_container = R.id.marketing_agree_container;
    public static int create_account_marketing_agree = R.id.create_account_marketing_agree;
    public static int create_account_marketing_check = R.id.create_account_marketing_check;
    public static int partner_agree_container = R.id.partner_agree_container;
    public static int create_account_partner_agree = R.id.create_account_partner_agree;
    public static int create_account_partner_check = R.id.create_account_partner_check;
}
