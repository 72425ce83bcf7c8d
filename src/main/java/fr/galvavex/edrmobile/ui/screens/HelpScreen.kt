/*
 * Renders a fixed, scrollable help page in French: a heading, an intro paragraph, then a column of
 * titled cards describing the agent's features, limits and support steps. Each card receives its
 * body through a trailing content lambda, which is filled with Bullet rows except in the support
 * card, which uses numbered Text items. The screen takes no data besides the caller's modifier, so
 * its only state is the remembered scroll position. Colors come from the shared GalvavexColors
 * object and type styles from MaterialTheme, so a theme change restyles everything here at once.
 */
package fr.galvavex.edrmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.galvavex.edrmobile.ui.components.SectionCard
import fr.galvavex.edrmobile.ui.theme.GalvavexColors

/**
 * Static help screen explaining what the agent protects against,
 * what it cannot do, and how to get help.
 */
@Composable
fun HelpScreen(modifier: Modifier = Modifier) {
    // Modifier order matters here: background sits before verticalScroll, so it paints the visible
    // viewport, while padding comes after it and is therefore part of the scrolled content, moving
    // with the text instead of staying fixed at the screen edges. spacedBy puts 16dp only between
    // children, not before the first or after the last.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(GalvavexColors.BgBody)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The heading is the only text using headlineSmall and TextPrimary; everything below it
        // uses the secondary text color.
        Text(
            text = "Comment GalvaVex EDR Mobile vous protège",
            color = GalvavexColors.TextPrimary,
            style = MaterialTheme.typography.headlineSmall,
        )

        // The string is joined with + across lines, so each piece must end with a space or the
        // words would run together.
        Text(
            text = "Cet agent fonctionne aux côtés du produit GalvaVex EDR pour ordinateurs. " +
                "Votre service informatique voit les alertes de cet appareil comme celles des " +
                "PC — un seul tableau de bord pour toute la flotte.",
            color = GalvavexColors.TextSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )

        // Every card here has the same shape: a title, a one-line description passed as
        // parameters, then the trailing lambda that SectionCard hosts as its body.
        SectionCard(
            title = "Pare-feu réseau",
            description = "Quand il est actif, le pare-feu compare chaque demande de site web avec une liste régulièrement mise à jour de domaines connus pour le phishing, les malwares et les trackers publicitaires.",
        ) {
            // Strings passed to Bullet carry no marker of their own, because Bullet adds the "• "
            // prefix.
            Bullet("Tout site connu pour être malveillant est bloqué avant même que votre application mail, votre navigateur ou un autre app puisse s'y connecter.")
            Bullet("La plupart des sites restent accessibles normalement — nous bloquons un petit ensemble connu de domaines malveillants, pas le web entier.")
            Bullet("Nécessite la permission VPN (l'app vous demandera une fois). On programme un VPN local qui ne quitte jamais votre appareil. GalvaVex ne voit pas votre historique de navigation.")
        }

        // This card and those below follow the same pattern, so adding a section means adding one
        // more SectionCard call in the order it should appear.
        SectionCard(
            title = "Réputation des applications",
            description = "Chaque appli installée reçoit un score d'après les autorisations qu'elle demande comparées à ce qui est attendu pour sa catégorie.",
        ) {
            Bullet("Une lampe de poche qui demande accès au micro et à vos contacts obtient un score bas ; une application bancaire reçoit une reconnaissance positive.")
            Bullet("Les modèles de comportements suspects (l'appli lit vos photos et communique ensuite avec un domaine inconnu) poussent le score davantage vers le rouge.")
            Bullet("Les scores remontent dans l'admin EDR pour que votre service informatique voie les risques d'applis sur toute votre flotte.")
        }

        SectionCard(
            title = "Posture de l'appareil",
            description = "Vérifications périodiques pour détecter les signes que votre appareil a été compromis.",
        ) {
            Bullet("Tourne en arrière-plan et vérifie périodiquement que l'appareil n'a pas été compromis de manière observable.")
            Bullet("Détections : appareil rooté (su binaries), grimoire d'administration du fabricant installé, Play Protect désactivé.")
            Bullet("Les droits d'administration appareil ne sont PAS alertés — MDM d'entreprise et certains outils de sécurité légitimes les utilisent.")
            Bullet("Les problèmes critiques (root, Play Protect off) apparaissent comme alertes actionnables dans l'admin ; les points informatifs restent sur l'appareil.")
        }

        SectionCard(
            title = "Licence et évaluation",
            description = "Fonctionnement de l'activation.",
        ) {
            Bullet("L'évaluation dure 30 jours et ne nécessite pas de clé de licence. Elle suit la durée de vie de votre installation, pas votre temps d'écran.")
            Bullet("Quand la période d'évaluation est écoulée dans l'interface, le pare-feu DNS s'arrête automatiquement.")
            Bullet("Pour une licence de longue durée, votre fournisseur GalvaVex vous délivrera une clé d'activation.")
            Bullet("Le nom de place d'arme sur l'appareil est un libellé de votre choix — Samsung Tablet Accueil, Pixel de Marie `. Obligatoire pour démarrer l'enrôlement.")
        }

        SectionCard(
            title = "Vie privée",
            description = "Ce qu'on envoie et ce qu'on n'envoie pas.",
        ) {
            Bullet("L'enrôlement envoie au serveur : votre nom de place d'arme, la plate-forme, la version de l'OS — c'est tout.")
            Bullet("La télémétrie quotidienne (alertes statut, réputation, statut posture) est synchronisée automatiquement. Elle remonte aussi quand vous ouvrez l'appli.")
            Bullet("On n'envoie PAS votre historique de navigation, les domaines que vous visitez, ni le contenu de vos fichiers.")
            Bullet("Les alertes apparaissent dans l'admin EDR — n'importe quel analyste avec droit d'accès peut les voir, tout comme les alertes provenant des PC.")
        }

        SectionCard(
            title = "Ce que nous ne pouvons pas faire",
            description = "Soyons honnêtes sur les limites — méfiez-vous de tout éditeur qui prétend le contraire.",
        ) {
            Bullet("Déclencher un scan antivirus côté phone. Android n'a pas de driver d'antivirus tiers accessible.")
            Bullet("Auditer par app ce qui est envoyé sur internet. Android ne donne pas cette visibilité à une appli tierce.")
            Bullet("Détecter les attaques zero-day au niveau noyau. Traitées par le patching Android.")
            Bullet("Demander permission pour autodestruction/isolation distante comme un EDR PC l'offre. Ces capacités nécessitent une intégration native au fournisseur (Knox / Intune / MDM).")
        }

        SectionCard(
            title = "Besoin d'aide ?",
            description = "Quand quelque chose ne fonctionne pas comme prévu.",
        ) {
            // These items use plain Text with the number written into the string rather than
            // Bullet, so they render in bodyLarge with no extra vertical padding, unlike the
            // bodyMedium bullets in the other cards.
            Text(
                text = "1. Utilisez le bouton Resynchroniser dans l'écran Aide après avoir activé une nouvelle licence. L'enrôlement relit les chemins d'activation les plus répandus.",
                color = GalvavexColors.TextSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "2. Ouvrez un ticket de support via l'admin EDR. Les alertes de l'agent s'affichent dans le feed alertes du tenant avec leur catégorie et leur sévérité.",
                color = GalvavexColors.TextSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "3. Si vous avez besoin du log technique d'un incident, ceGalvaVex le récupérer via /admin/mobile-logs/. Le personnel opérationnel peut charger le ZIP depuis le navigateur.",
                color = GalvavexColors.TextSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // The last child, so the 16dp gap still comes before it: below the last card there are
        // 16dp of spacing, 24dp of spacer and 16dp of bottom padding, 56dp in total, before the
        // scroll ends.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Shared bullet row, internal so other screens in the module can reuse it. Each call wraps one
 * Text in a full-width Column with 4dp of padding above and below, so two consecutive bullets sit
 * 8dp apart; Arrangement.Top changes nothing with a single child.
 */
@Composable
internal fun Bullet(text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The bullet and the text form one string, so lines that wrap return to the left edge
        // under the bullet instead of forming a hanging indent after it.
        Text(
            text = "• $text",
            color = GalvavexColors.TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
