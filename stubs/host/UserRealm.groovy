package host

import groovy.sql.Sql
import org.apache.shiro.authc.*
import org.apache.shiro.authz.AuthorizationInfo
import org.apache.shiro.authz.SimpleAuthorizationInfo
import org.apache.shiro.realm.AuthorizingRealm
import org.apache.shiro.subject.PrincipalCollection

import javax.sql.DataSource

/**
 * Stand-in for the application's sign-in service: a Shiro realm over the users table. The user's
 * row is the principal; its perms column (a comma list) gives the permissions.
 */
class UserRealm extends AuthorizingRealm {
    DataSource dataSource

    UserRealm(DataSource dataSource) {
        this.dataSource = dataSource
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        def user = new Sql(dataSource).firstRow('select * from users where username = ?', [token.principal])
        if (!user) throw new UnknownAccountException("no user ${token.principal}")
        new SimpleAuthenticationInfo(user, user.password, name)
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        new SimpleAuthorizationInfo(stringPermissions: principals.primaryPrincipal.perms?.tokenize(',') as Set)
    }
}
