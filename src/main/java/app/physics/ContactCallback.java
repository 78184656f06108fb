/*
 * Receives physics contact events: touching begins and ends, plus hooks before and after the
 * solver handles each contact.
 */
package app.physics;

import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.Manifold;

public interface ContactCallback {
  void beginContact(Contact contact);

  void endContact(Contact contact);

  void preSolve(Contact contact, Manifold manifold);

  void postSolve(Contact contact, ContactImpulse contactImpulse);
}
