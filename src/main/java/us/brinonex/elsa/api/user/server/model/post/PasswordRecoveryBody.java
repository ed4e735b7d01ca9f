/*
 * Package-private holder for the email a password recovery request carries.
 */
package us.brinonex.elsa.api.user.server.model.post;

class PasswordRecoveryBody {

    private final String email;

    public PasswordRecoveryBody(String email) {
        this.email = email;
    }

}
