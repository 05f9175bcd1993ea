/*
 * Drives a purchase of the priced story through PayPal's checkout screen and hands the checkout's
 * result back to More Books. It then checks what each outcome leaves in the prefs and which screen
 * follows.
 */
package in.co.fenvomex.storytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProgressDialog;

public class BuyTest extends AppTest {

	/** Buy on the priced story, then PayPal's checkout, answering as it was told; returns More Books. */
	MoreBooks buy(Integer answer) throws Exception {
		MoreBooks more = moreBooks();
		// Row 2 is HARE, the priced story, and its button starts the checkout.
		row(more, 2).findViewById(R.id.btn).performClick();
		assertEquals("Loading Paypal", shadowOf(ShadowProgressDialog.getLatestDialog()).getTitle());
		Intent checkout = awaitStarted(more);
		assertEquals(PayPalActivity.class.getName(), checkout.getComponent().getClassName());
		// With no answer the checkout keeps its default outcome, which the test below shows ends
		// as CANCELED.
		if (answer != null)
			PayPalActivity.answerNextCheckout(answer);
		Activity payPal = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
		assertTrue(payPal.isFinishing());
		ShadowActivity paid = shadowOf(payPal);
		// The finished checkout's result goes to More Books' onActivityResult here, which is where
		// ResultDelegate's resultTitle is read.
		shadowOf(more).receiveResult(checkout, paid.getResultCode(), paid.getResultIntent());
		return more;
	}

	@Test
	public void buyingAStoryAnswersUnpaidUnlessPaidAndAPaidOneIsDownloadedIntoReadNow() throws Exception {
		MoreBooks more = buy(null);
		assertEquals("CANCELED", MoreBooks.resultTitle);
		assertNull(prefs().getString("boughtstories", null));
		// A canceled checkout starts no other screen.
		assertNull(shadowOf(more).getNextStartedActivity());

		more = buy(PayPalActivity.RESULT_FAILURE);
		assertEquals("FAILURE", MoreBooks.resultTitle);
		assertNull(prefs().getString("boughtstories", null));

		more = buy(Activity.RESULT_OK);
		assertEquals("SUCCESS", MoreBooks.resultTitle);
		// A paid checkout records the id under boughtstories, then downloads the story and makes
		// it the default.
		assertEquals(HARE, prefs().getString("boughtstories", null));
		assertEquals(ReadNow.class.getName(), awaitStarted(more).getComponent().getClassName());
		assertTrue(storyDir(HARE).exists());
		assertEquals(HARE, prefs().getString("defaultStory", null));
	}

	@Test
	public void aStoryBoughtBeforeShowsDownloadNotBuy() throws Exception {
		// With HARE in the bought list, its row offers a download and hides the price.
		prefs().edit().putString("boughtstories", FOX + "," + HARE).commit();
		MoreBooks more = moreBooks();
		assertEquals("download", row(more, 2).findViewById(R.id.btn).getTag());
		assertFalse(shown(row(more, 2).findViewById(R.id.linprice)));
	}
}
